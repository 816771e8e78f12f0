/*
 * Plain holder of the four proxy settings, with no defaults or checks.
 */
package com.garbevan.artduel;

/**
 * A backup route to the game server: an HTTP proxy at host:port that asks for username/password.
 */
public class ServerConfig {
    String host;
    int port;
    String username;
    String password;
}
