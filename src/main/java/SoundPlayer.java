import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 声音：按设置的音量（0-3）循环播放 MIDI 音乐。
final class SoundPlayer {

    // Volume level 0..3 from the settings; 0 is silent.
    protected static int level;
    protected static Player player;

    // 以音量等级播放背景音乐。
    public static void playMusic(int volume) {
        level = volume;
        play("/sound/music.mid");
    }

    // 播放第 n 号声音（0 为游戏中的音乐）。
    public static void playSound(int n) {
        // This uses the level from the last playMusic call, and the sound loops like the music.
        play("/sound/" + n + ".mid");
    }

    // 停止正在播放的声音。
    public static void stopMusic() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The player is cleared even if close fails, so the next play starts afresh.
        player = null;
    }

    // 停掉当前声音后循环播放指定的 MIDI 资源；音量为 0 时不播放。
    protected static void play(String name) {
        // The old sound always stops first, so at most one player exists. At level 0 this silences
        // the music too.
        stopMusic();
        if (level == 0) {
            return;
        }
        try {
            InputStream stream = SoundPlayer.class.getResourceAsStream(name);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            // -1 loops without end.
            player.setLoopCount(-1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Levels 1..3 map to 33, 66 and 100 of the player's 0..100 range.
                control.setLevel(level * 100 / 3);
            }
            player.start();
        } catch (Exception exception) {
            // A machine without a sound device fails here; the game goes on silent.
            exception.printStackTrace();
        }
    }
}
