package model;

/**
 * The printer's state, as PrinterFrameParser.parseStatus reads it from the status byte.
 */
public enum PrinterStatus {
    PrinterNormal,
    PrinterWithoutPaper,
    PrinterCoverUp,
    PrinterOverHot,
    PrinterWithoutCarbonFrame,
    PrinterThermalModeHaveCarbonFrame
}
