/*
 * Plays a stamp or reward chime when the web card page reports a card result with a newer sequence
 * number than the one last stored for that card code. seen() keeps that last sequence in
 * OrderPush.prefs and asks StampSequence.isNew about newness; observe() plays a sound only for new
 * results, when order notifications are on and the ringer is normal.
 */
package tr.com.lorbenor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/** Native stamp/reward chimes for fresh App card results only. */
final class CardSound {
    /**
     * Synchronized on the class, so the read, compare and store happen as one step across threads.
     * A code or sequence that fails its pattern counts as already seen, so nothing plays for it.
     */
    static synchronized boolean seen(Context c, String code, String seq) {
        if (!code.matches("[A-Z0-9-]{3,32}") || !seq.matches("[0-9]{1,19}")) return true;
        String k = "stamp-seq:" + code, old = OrderPush.prefs(c).getString(k, "0");
        boolean newer = StampSequence.isNew(old, seq);
        if (newer) OrderPush.prefs(c).edit().putString(k, seq).apply();
        return !newer;
    }

    static void observe(Context c, String code, String seq, String kind) {
        // seen() runs first and stores a newer sequence even when the kind is invalid or order
        // notifications are off, so that sequence cannot play a chime later.
        if (seen(c, code, seq) || !kind.matches("stamp|reward") || !OrderPush.orders(c)) return;
        AudioManager a = c.getSystemService(AudioManager.class);
        if (a.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        try {
            MediaPlayer p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            AssetFileDescriptor f = c.getResources().openRawResourceFd(
                    kind.equals("reward") ? R.raw.reward_chime : R.raw.stamp_chime);
            p.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
            // The player has its data source once setDataSource returns, so the descriptor is
            // closed here.
            f.close();
            // Both listeners release the player when playback ends or fails, so each chime frees
            // its own player.
            p.setOnCompletionListener(MediaPlayer::release);
            p.setOnErrorListener((player, w, e) -> { player.release(); return true; });
            p.prepare();
            p.start();
        } catch (Exception ignored) {}
    }
}
