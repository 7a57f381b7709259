package model;

/**
 * The states of a print job, as the result listener receives them. State_Completed marks a job
 * that the printer finished.
 */
public enum PrintState {
    State_Initializing,
    State_Completed,
    State_Error,
    State_Without_Page,
    State_Cover_Up,
    State_Cover_Up_When_Printing,
    State_Ribbon_Running_Out,
    State_Head_Over_Hot,
    State_Thermal_Mode_Mode_Have_Carbon_Frame,
    State_Without_Carbon_Frame,
    State_Printing_Process_BT_Disconnected,
    State_Page_Out_Track,
    State_Canceling_Print,
    State_Cancel_Print;

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
