/*
 * Builds a backup server config from a host:port:username:password field array, parsing the port
 * as an integer.
 */
package com.garbevan.artduel;

class ServerEntry extends ServerConfig {

    final ActivityLogin activity;
    final String[] parts;

    ServerEntry(ActivityLogin activity, String[] parts) {
        this.activity = activity;
        this.parts = parts;
        this.host = parts[0];
        this.port = Integer.parseInt(parts[1]);
        this.username = parts[2];
        this.password = parts[3];
    }
}
