package com.draratec.TGCviewer.accedoDev.players;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, car, keyboard) while the course screen is bound to MusicService: each
 * key becomes the PLAYER.* command the notification buttons send, which the course screen carries
 * out. The play/pause key becomes PAUSE while a lecture plays and PLAY otherwise.
 */
public class RemoteController extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        boolean playing = MusicService.isPlaying();
        String command = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = playing ? null : MusicService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = playing ? MusicService.ACTION_PAUSE : null;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                command = playing ? MusicService.ACTION_PAUSE : MusicService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = MusicService.ACTION_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = MusicService.ACTION_PREV;
                break;
        }

        if (command != null) {
            context.sendBroadcast(new Intent(command).setPackage(context.getPackageName()));
        }
    }
}
