package com.elnovik.grow;

/**
 * One named value of an analytics event.
 */
public class EventParameter {

    public final String name;
    public final String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The value is kept as text; null stays null.
     */
    public static EventParameter from(String name, Object value) {
        return new EventParameter(name, value == null ? null : String.valueOf(value));
    }

    /**
     * Takes trueValue when the condition holds, else falseValue.
     */
    public static EventParameter from(String name, boolean condition, String trueValue, String falseValue) {
        return new EventParameter(name, condition ? trueValue : falseValue);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
