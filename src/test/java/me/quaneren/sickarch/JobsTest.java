package me.quaneren.sickarch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioSystem;

import me.quaneren.sickarch.config.ModKeybinds;
import me.quaneren.sickarch.manager.MultiplayerMusicPlayer;
import me.quaneren.sickarch.manager.MusicTrack;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

import org.junit.jupiter.api.Test;

/**
 * One test a job, played through the stand-in client on a 427 x 240 window: track rows from y 30,
 * 24 high; volume slider x 113-313, y 160-180; Stop, Multiplayer Settings and Open Folder at y 205,
 * Close at y 228; test audio area at 10-90, 10-30.
 */
class JobsTest extends GameTest {
    /**
     * No command runs before the checks, because startGame has already built the client. The music
     * folder, the default volume of 0.75 and the key binding must therefore come from loading
     * alone.
     */
    @Test
    void loadingRunsTheEntrypointFromFabricModJson() throws Exception {
        assertTrue(Files.isDirectory(gameDir.resolve("quaneren")));
        assertEquals("0.75", config().getProperty("multiplayerVolume"));
        assertTrue(KeyBindingHelper.registered().contains(ModKeybinds.openMusicGui));
    }

    @Test
    void pOpensTheMusicPlayerOnlyWithAPlayerInTheWorld() throws Exception {
        // Without "join" there is no local player, so the press must leave no screen open.
        run("key P");
        assertEquals(List.of("[screen] none"), screen());
        run("join", "key P");
        assertEquals("[screen] MusicPlayerScreen", screen().get(0));
    }

    @Test
    void trackListShowsWavFirstThenByNameWithLengths() throws Exception {
        // These are two tracks of about two seconds and a 65-second WAV; notes.txt has no audio
        // extension and must get no row.
        addTrack("mono.ogg", "alpha.ogg");
        addTrack("left.mp3", "beta.mp3");
        addWav("zulu.wav", 65, 8000);
        Files.writeString(musicFile("notes.txt").toPath(), "not music");
        run("join", "key P");
        // Texts sit 7 below each row's top (30, 54, 78, 102), so y 109 would be a fourth row; its
        // absence shows notes.txt was left out.
        List<String> rows = screen().stream().filter(line -> line.matches("\\d+,(37|61|85|109) .*"))
                .collect(Collectors.toList());
        // The WAV comes first despite its name, then alpha before beta. Names drop the extension,
        // lengths sit at x 363, and 65 s shows as 1:05.
        assertEquals(List.of("20,37 zulu", "363,37 1:05", "20,61 alpha", "363,61 0:02", "20,85 beta", "363,85 0:02"),
                rows);
    }

    @Test
    void aClickOnARowPlaysIt() throws Exception {
        addWav("a.wav", 1, 44100);
        addTrack("left.mp3", "b.mp3");
        addTrack("mono.ogg", "c.ogg");
        run("join", "key P");
        for (int row = 0; row < 3; row++) {
            String name = List.of("a", "b", "c").get(row);
            // The y of 40 + 24 × row falls 10 pixels into the row, for example 64 for row 1
            // (54-78). The click may keep its thread busy while the track plays, so it runs in the
            // background and is joined after the checks.
            Thread click = inBackground("click 100 " + (40 + 24 * row));
            await(() -> {
                MusicTrack playing = QuaneRen.musicManager.getCurrentlyPlaying();
                return playing != null && playing.getName().equals(name);
            }, name + " plays");
            // The empty command only collects the chat printed so far; every track is under 10 s,
            // so each duration starts 0:0.
            assertTrue(run("").contains("[chat] Playing: " + name + " (duration: 0:0"), name + " in chat");
            // The marker is drawn 5 right of and 5 below the row's name, at 25, 42 + 24 × row.
            assertTrue(screen().contains("25," + (42 + 24 * row) + " \u25B6 PLAYING"), name + " marked");
            click.join();
        }
    }

    /** Opens the Music Player and clicks a WAV's row on another thread; gives the thread once it plays. */
    private Thread playAWav() throws Exception {
        addWav("a.wav", 1, 44100);
        run("join", "key P");
        Thread click = inBackground("click 100 40");
        await(QuaneRen.musicManager::isMusicPlaying, "the track plays");
        return click;
    }

    @Test
    void stopEndsPlaybackAlsoWhileTheTrackStarts() throws Exception {
        addTrack("mono.mp3", "b.mp3");
        Thread click = playAWav();
        // x 60 falls on Stop; isMusicPlaying must be false as soon as the click returns, with no
        // waiting.
        run("click 60 205");
        assertFalse(QuaneRen.musicManager.isMusicPlaying());
        click.join();
        assertFalse(shows("\u25B6 PLAYING"));
        // A Stop while the MP3's decoder starts keeps the track from playing at all
        joinThreads("Music.*");
        // Row 1, at y 64, is b.mp3, which sorts after the WAV.
        click = inBackground("click 100 64");
        // This waits only until the thread named MusicPlaybackThread- exists, so Stop lands while
        // the track is still starting.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("MusicPlaybackThread-")), "the track starts");
        run("click 60 205");
        // Playing must stay false for 1.5 s, polled every 5 ms, because a single check would miss
        // a start that comes late.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            assertFalse(QuaneRen.musicManager.isMusicPlaying(), "the track plays after Stop");
        }
        click.join();
    }

    @Test
    void volumeSliderSetsTheLevelAndLabelClampedAtBothEndsAndTracksPlayAtIt() throws Exception {
        File wav = addWav("a.wav", 1, 44100);
        // The slider spans 200 pixels from x 113, so x 163 gives (163 - 113) / 200 = 25%.
        run("join", "key P", "click 163 170");
        assertTrue(shows("Volume: 25%"));
        assertEquals(0.25f, QuaneRen.musicManager.getVolumeLevel());
        // Drags past either end, to x 500 and to x 0, must clamp to 100% and 0%.
        run("drag 213 170 500 170");
        assertTrue(shows("Volume: 100%"));
        assertEquals(1.0f, QuaneRen.musicManager.getVolumeLevel());
        run("drag 213 170 0 170");
        assertTrue(shows("Volume: 0%"));
        assertEquals(0.0f, QuaneRen.musicManager.getVolumeLevel());
        // At 50% a track plays at half its samples' size
        run("click 213 170", "click 100 40");
        joinThreads("Music.*");
        short[] played = channel(Files.readAllBytes(Path.of("audio-out.raw")), 1, 0);
        // Dividing the two RMS values cancels the tone's own level, leaving the gain that was
        // applied: 0.5 within 0.01.
        assertEquals(0.5, rms(played) / rms(channel(AudioSystem.getAudioInputStream(wav).readAllBytes(), 1, 0)), 0.01);
    }

    @Test
    void testAudioAreaPlaysHalfASecondOfA440() throws Exception {
        // The point 50, 20 lies in the test audio area.
        run("join", "key P", "click 50 20");
        assertTrue(shows("Playing a test tone"));
        joinThreads("AudioTestThread");
        byte[] played = Files.readAllBytes(Path.of("audio-out.raw"));
        // 500 ms of 44.1 kHz 16-bit stereo, the same on both channels
        assertEquals(88200, played.length);
        assertEquals(440, frequency(channel(played, 2, 0), 44100), 1);
        assertEquals(440, frequency(channel(played, 2, 1), 44100), 1);
    }

    @Test
    void openFolderHandsTheMusicFolderToTheFileManager() throws Exception {
        run("join", "key P");
        Path folder = gameDir.resolve("quaneren");
        // The folder is deleted after the screen opens, so Open Folder must create it again before
        // handing it on.
        Files.delete(folder);
        run("click 358 205");
        assertTrue(Files.isDirectory(folder));
        // This polls instead of reading once, because the hand-off to the file manager may come
        // after the click returns.
        await(() -> opened().contains(folder.toString()), "the file manager opens " + folder);
    }

    /**
     * A missing or unreadable opened-folders.txt counts as nothing opened yet, so await keeps
     * polling instead of failing on an exception.
     */
    private static List<String> opened() {
        try {
            return Files.readAllLines(Path.of("opened-folders.txt"));
        } catch (IOException e) {
            return List.of();
        }
    }

    @Test
    void multiplayerSettingsSaveTheVolumeAndReturnToTheMusicPlayer() throws Exception {
        run("join", "key P", "click 213 205");
        assertEquals("[screen] MultiplayerSettingsScreen", screen().get(0));
        // Dragging the slider at y 90 from x 213 to x 163 must give 25% and save it to the config
        // file at once, before the screen is left.
        run("drag 213 90 163 90");
        assertTrue(shows("Other players' music: 25%"));
        assertEquals("0.25", config().getProperty("multiplayerVolume"));
        // y 220 is the button back to the Music Player; esc must lead back there too instead of
        // closing both screens.
        run("click 213 220");
        assertEquals("[screen] MusicPlayerScreen", screen().get(0));
        run("click 213 205", "esc");
        assertEquals("[screen] MusicPlayerScreen", screen().get(0));
    }

    /**
     * These are the names of the other players whose shared track is playing now, in the manager's
     * order.
     */
    private static List<String> playersPlaying() {
        return QuaneRen.musicManager.getMultiplayerMusicPlayers().stream().filter(MultiplayerMusicPlayer::isPlaying)
                .map(MultiplayerMusicPlayer::getPlayerName).collect(Collectors.toList());
    }

    @Test
    void anotherPlayersTrackPlaysWithin11BlocksOnly() throws Exception {
        // Alex stands 3 blocks away and Bob 12, past the 11-block reach. Carl is never added with
        // "player", so his share has no one to play from.
        addTrack("mono.mp3", "song.mp3");
        run("join", "player Alex 3 64 0", "player Bob 12 64 0", "share Alex quaneren/song.mp3",
                "share Bob quaneren/song.mp3", "share Carl quaneren/song.mp3");
        assertEquals(List.of("Alex"), playersPlaying());
    }

    @Test
    void anotherPlayersTrackIsScaledByDistanceAndTheMultiplayerVolume() throws Exception {
        byte[] file = AudioSystem.getAudioInputStream(addWav("s.wav", 1, 44100)).readAllBytes();
        run("join", "player Alex 3 64 0", "share Alex quaneren/s.wav");
        joinThreads("Multiplayer.*");
        short[] samples = channel(file, 1, 0);
        short[] played = channel(Files.readAllBytes(Path.of("audio-out.raw")), 1, 0);
        // At 3 blocks: the share's volume 1.0, (1 - 3/11)^2 for the distance, 0.75 the multiplayer volume
        float volume = (float) Math.pow(1 - 3 / 11.0, 2) * 0.75f;
        // Equal lengths show that the mono 44.1 kHz file plays sample for sample, with no
        // resampling.
        assertEquals(samples.length, played.length);
        int error = 0;
        for (int i = 0; i < samples.length; i++) {
            error = Math.max(error, Math.abs(Math.round(samples[i] * volume) - played[i]));
        }
        // An error of at most 1 per sample allows for rounding only.
        assertTrue(error <= 1, "the largest error is " + error);
    }

    @Test
    void aPlayersDisconnectStopsTheirTrackAtOnce() throws Exception {
        addTrack("mono.ogg", "song.ogg");
        // Alex, 5 blocks away, is within reach, so his OGG starts at once.
        run("join", "player Alex 0 64 5", "share Alex quaneren/song.ogg");
        assertEquals(List.of("Alex"), playersPlaying());
        MultiplayerMusicPlayer alex = QuaneRen.musicManager.getMultiplayerMusicPlayers().iterator().next();
        // The 50 ms wait lets the playback thread write audio into the line, so the line holds
        // buffered audio when Alex leaves.
        run("wait 50");
        long start = System.currentTimeMillis();
        run("leave Alex");
        // stop() leaves the line to the playback thread: it neither closes the line under a write
        // nor waits for the audio that the line still holds
        assertTrue(System.currentTimeMillis() - start < 200, "leave waits for the buffered audio");
        assertFalse(alex.isPlaying());
        // The player who left must also be gone from the manager's list.
        assertTrue(QuaneRen.musicManager.getMultiplayerMusicPlayers().isEmpty());
    }

    @Test
    void closeClosesTheScreenAndStoppingTheClientStopsTheMusic() throws Exception {
        Thread click = playAWav();
        // y 228 is Close.
        run("click 213 228");
        assertEquals(List.of("[screen] none"), screen());
        // quit runs directly here, so the music must stop with the client's shutdown, not when the
        // screen closes; the quit in stopGame comes after this one.
        game.run("quit");
        assertFalse(QuaneRen.musicManager.isMusicPlaying());
        click.join();
    }
}
