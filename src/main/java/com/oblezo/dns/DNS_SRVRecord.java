/*
 * Holds one SRV record: which host and port serve a service, with the priority and weight used to
 * choose among several records.
 */
package com.oblezo.dns;

/** An SRV record (RFC 2782): priority, weight, port and target host of a service. */
public class DNS_SRVRecord {
    /**
     * Lower values are tried first (RFC 2782).
     */
    private final int priority;
    /**
     * Spreads the load among records that share a priority; larger values get more share.
     */
    private final int weight;
    /**
     * Port of the service on the target host.
     */
    private final int port;
    private final String target;

    public DNS_SRVRecord(int priority, int weight, int port, String target) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "SRV " + priority + " " + weight + " " + port + " " + target;
    }
}
