/*
 * Checks the rules under the jobs directly against the mod's classes instead of through clicks:
 * the config's clamping and default, the track list's filter, order, names and lengths, and the
 * output of the MP3 and OGG decoders. Decoded PCM is measured with GameTest's channel, rms and
 * frequency helpers.
 */
package me.quaneren.sickarch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import me.quaneren.sickarch.config.MultiplayerConfig;
import me.quaneren.sickarch.manager.AudioDecoder;
import me.quaneren.sickarch.manager.MusicTrack;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: the config, the track list and the decoders. */
class RulesTest extends GameTest {
    @Test
    void configClampsAndKeepsTheDefaultForABadValue() throws Exception {
        Path file = gameDir.resolve("config/quaneren_multiplayer.properties");
        // 1.5 clamps to 1.0, while the unparsable "loud" falls back to the default 0.75; setting
        // -0.2 clamps it and saves 0.0.
        Files.writeString(file, "multiplayerVolume=1.5\n");
        assertEquals(1.0f, new MultiplayerConfig().getMultiplayerVolume());
        Files.writeString(file, "multiplayerVolume=loud\n");
        assertEquals(0.75f, new MultiplayerConfig().getMultiplayerVolume());
        new MultiplayerConfig().setMultiplayerVolume(-0.2f);
        assertEquals("0.0", config().getProperty("multiplayerVolume"));
    }

    /**
     * The music folder is scanned again before the list is read, because the tests add files after
     * the client has started.
     */
    private List<MusicTrack> tracks() {
        QuaneRen.musicManager.refreshTracks();
        return QuaneRen.musicManager.getAvailableTracks();
    }

    @Test
    void trackListTakesAudioFilesWavFirstAndKeepsADotName() throws Exception {
        addWav("b.wav", 0.1, 8000);
        addWav("C.WAV", 0.1, 8000);
        addWav(".wav", 0.1, 8000);
        addTrack("mono.ogg", "a.ogg");
        Files.writeString(musicFile("notes.txt").toPath(), "not music");
        // C.WAV counts as a WAV despite its case, and b comes before C, so names compare without
        // case ('C' is below 'b' in ASCII). ".wav" keeps its whole name, since nothing stands
        // before the dot.
        assertEquals(List.of(".wav", "b", "C", "a"),
                tracks().stream().map(MusicTrack::getName).collect(Collectors.toList()));
    }

    @Test
    void lengthsOfWavMp3AndOggAndThreeMinutesForAnUnreadableFile() throws Exception {
        addWav("a.wav", 1.5, 8000);
        addTrack("mono.mp3", "b.mp3");
        addTrack("mono.ogg", "c.ogg");
        Files.writeString(musicFile("d.wav").toPath(), "not audio");
        List<MusicTrack> tracks = tracks();
        assertEquals(1500, tracks.get(0).getDurationMs());
        // d.wav sorts second among the WAVs and cannot be read, so it gets 180000 ms; b.mp3 is
        // third and c.ogg fourth.
        assertEquals(180000, tracks.get(1).getDurationMs());
        assertEquals(2060, tracks.get(2).getDurationMs(), 30);
        assertEquals(2000, tracks.get(3).getDurationMs());
    }

    @Test
    void mp3DecodesEachStereoChannelApart() throws Exception {
        AudioInputStream stream = AudioDecoder.decodeMP3(addTrack("left.mp3", "left.mp3"));
        assertEquals(44100, stream.getFormat().getSampleRate());
        assertEquals(2, stream.getFormat().getChannels());
        byte[] pcm = stream.readAllBytes();
        // The right channel stays near silence, with an RMS within 10 of 0, while the left carries
        // 440 Hz.
        assertEquals(0, rms(channel(pcm, 2, 1)), 10);
        assertEquals(440, frequency(channel(pcm, 2, 0), 44100), 1);
    }

    @Test
    void monoFilesDeclareTheirOwnRateAndChannels() throws Exception {
        for (AudioInputStream stream : List.of(AudioDecoder.decodeMP3(addTrack("mono.mp3", "a.mp3")),
                AudioDecoder.decodeOGG(addTrack("mono.ogg", "b.ogg")))) {
            AudioFormat format = stream.getFormat();
            assertEquals(22050, format.getSampleRate());
            assertEquals(1, format.getChannels());
            // Each stream is read to its end, so a decode failure after the header fails the test
            // too.
            stream.readAllBytes();
        }
    }

    @Test
    void oggDecodesTheToneAlsoWithHeadersPastTheFirstRead() throws Exception {
        // comment.ogg is the same tone with a 20 KB comment, so its setup header ends past 8 KB
        for (String resource : List.of("mono.ogg", "comment.ogg")) {
            byte[] pcm = AudioDecoder.decodeOGG(addTrack(resource, "a.ogg")).readAllBytes();
            // Two seconds of 22050 Hz mono 16-bit audio is 88200 bytes, allowed to be off by 2000.
            assertEquals(2 * 44100, pcm.length, 2000, resource);
            assertEquals(440, frequency(channel(pcm, 1, 0), 22050), 1, resource);
        }
    }

    @Test
    void aFileThatIsNotAudioDecodesToNull() throws Exception {
        Files.writeString(musicFile("notes.wav").toPath(), "not audio");
        // A .wav name holding text must give null, not an exception.
        assertNull(AudioDecoder.decodeAudio(musicFile("notes.wav")));
    }
}
