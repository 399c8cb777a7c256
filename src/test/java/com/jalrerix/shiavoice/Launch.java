package com.jalrerix.shiavoice;

import com.jalrerix.shiavoice.utils.SVType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, against the site stand-in, and prints the rows
 * that the main screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host.startSite();
        try {
            MainActivity main = Host.launch();
            System.out.println("MainActivity shows " + Host.page(main).getClass().getSimpleName() + " with:");
            for (SVType row : Host.rows(main))
                System.out.println("  " + row.title + " | " + row.title2);
        } finally {
            Host.stopSite();
        }
    }
}
