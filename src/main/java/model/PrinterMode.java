package model;

/**
 * How the printer prints: through a ribbon (hot transfer) or on thermal paper.
 */
public enum PrinterMode {
    Hot_Transfer_Mode,
    Thermal_Mode
}
