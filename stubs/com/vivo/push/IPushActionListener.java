// Stand-in for the vendor push SDK's IPushActionListener, which no registry serves: the app
// hands it in to hear a call's state code.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
