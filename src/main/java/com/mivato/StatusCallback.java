package com.mivato;

interface StatusCallback
{
    /**
     * States passed: 0 required characteristic missing, 1 connected, 2 ready, 3 disconnected, 6
     * discovery failed or timed out.
     */
    void onStateChanged(int connectionState);  
    /**
     * Steps passed here: 4 login accepted, 5 login rejected, 15 read failure in state 5.
     */
    void onOperationStep(int step);

}
