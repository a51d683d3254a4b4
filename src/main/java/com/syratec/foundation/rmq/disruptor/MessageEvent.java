package com.syratec.foundation.rmq.disruptor;

/** A ring buffer slot: the key whose queued messages a worker is to process. */
public class MessageEvent<K> {

    private K key;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }
}
