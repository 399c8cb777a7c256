package com.jalrerix.shiavoice;

import com.jalrerix.shiavoice.utils.SVType;

import org.junit.Test;

/**
 * Starts the app in Robolectric, its host here, against the site stand-in, and prints the rows
 * that the main screen shows. Run by the README's start command.
 */
public class Launch extends Host {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        System.out.println("MainActivity shows:");
        for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
            SVType row = (SVType) list(main).getAdapter().getItem(i);
            System.out.println("  " + row.title + " | " + row.title2);
        }
    }
}
