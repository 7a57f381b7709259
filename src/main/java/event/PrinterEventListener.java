package event;

public interface PrinterEventListener {
}
