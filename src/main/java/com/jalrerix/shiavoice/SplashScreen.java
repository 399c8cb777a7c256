/*
 * Shows the splash layout and then opens the activity whose action is
 * "com.jalrerix.shiavoice.Main". The switch happens after about half a second, or sooner once the
 * screen is touched.
 */
package com.jalrerix.shiavoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    protected boolean _active = true;
    protected int _splashTime = 500; // time to display the splash screen in ms

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Polls in 100 ms steps; a touch clears _active, so the loop ends at its next
                    // check.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {

                } finally {
                    // Runs even after an interrupt, so the splash always closes and the next
                    // screen always opens.
                    finish();
                    startActivity(new Intent("com.jalrerix.shiavoice.Main"));
                }
            }
        };

        splashTread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }
}
