/*
 * Mutable reply record with public fields. setCode writes status, and setKey and setName both
 * write name, so whichever is called last wins.
 */
package app.model;

public class Result {
    public int status;
    public String message;
    public String name;
    public String command;
    public byte[] data;

    public void setCode(int code) {
        this.status = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.name = key;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
