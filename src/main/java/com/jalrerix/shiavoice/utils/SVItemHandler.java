/*
 * Callback base for SVAdapter row actions; each method does nothing until overridden.
 */
package com.jalrerix.shiavoice.utils;

public class SVItemHandler {

    public void onClickDownload(SVType item) {}
    public void onClickPlay(SVType item) {}
    public void onClickShare(SVType item) {}
    public void onClickItem(SVType item) {}
}
