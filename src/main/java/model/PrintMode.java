package model;

public enum PrintMode {
    Mode_One
}
