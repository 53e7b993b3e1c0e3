package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307356$19 implements Runnable {

    final Audio307356 this$0;

    Audio307356$19(Audio307356 audio) {
       this$0 = audio;
    }

    @Override
    public final void run() {
       this$0.removeDialog(3);
       // A duration of 1 is Toast.LENGTH_LONG.
       Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
       toast.show();
    }
}
