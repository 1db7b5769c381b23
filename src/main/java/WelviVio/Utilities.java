package WelviVio;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;

public final class Utilities
{
    /**
     * Sets the value of the property on the JavaFX application thread.
     */
    public static <T> void onFXThread(final ObjectProperty<T> property, final T value)
    {
        Platform.runLater(() -> property.set(value));
    }
}
