/*
 * Lists the selectable server hosts and ports as parallel arrays.
 */
package app.config;

public class ServerConfig {
	public static final String hosts[] = {"server.example"};
	public static final int ports[] = {8888};
}
