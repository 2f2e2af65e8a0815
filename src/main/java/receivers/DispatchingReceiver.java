package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.meltevex.stagepro.MainActivity;
import com.meltevex.stagepro.StageProPlaybackService;

/**
 * Single BroadcastReceiver whose action is chosen by opcode. Opcode 1 expects the
 * StageProPlaybackService as its target.
 */
public final class DispatchingReceiver extends BroadcastReceiver {
    public final Object target;
    public final int opcode;

    public DispatchingReceiver(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.opcode) {
            case 1:
                // Headphones unplugged: the music must not go on through the speaker.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                        && StageProPlaybackService.isPlaying((StageProPlaybackService) this.target)) {
                    MainActivity.dispatchMediaCommand("pause");
                }
                return;
        }
    }
}
