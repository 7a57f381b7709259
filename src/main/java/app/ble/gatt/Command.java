/*
 * Pairs a command name with its optional parameter; PrintHandler passes both to buildCommand.
 */
package app.ble.gatt;

import java.io.Serializable;

public final class Command {
    public final String name;
    public final Object data;

    public Command(String name, Serializable data) {
        this.name = name;
        this.data = data;
    }
}
