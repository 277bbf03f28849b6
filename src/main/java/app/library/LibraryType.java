package app.library;

/**
 * The library kinds that EnumSwitchMap turns into switch case numbers.
 */
public enum LibraryType {
    /**
     * The sole constant, at ordinal 0.
     */
    RX_KOTLIN
}
