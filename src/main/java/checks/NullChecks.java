package checks;

public abstract class NullChecks {
    /**
     * Throws NullPointerException naming the expression when its value is null.
     */
    public static void checkExpressionValue(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
