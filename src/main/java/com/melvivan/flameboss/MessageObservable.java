/*
 * Observable whose notifyObservers marks itself changed first, so every call reaches the
 * registered observers.
 */
package com.melvivan.flameboss;

import java.util.Observable;

public class MessageObservable extends Observable {
    @Override
    public void notifyObservers(Object object) {
        setChanged();
        super.notifyObservers(object);
    }
}
