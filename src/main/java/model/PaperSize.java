package model;

public enum PaperSize {
    A4
}
