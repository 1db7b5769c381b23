/*
 * Builds a looping loading bar as a JavaFX node: a timeline drives a double property, and the
 * inner rectangle's dash offset is bound to that property, so each animation step shifts the
 * dashes. The visible tree is a styled VBox holding a StackPane that layers the dashed rectangle
 * under a rounded outline. A scene listener on the VBox starts or stops the timeline as the box
 * enters or leaves a scene, although the constructor already starts it before any scene exists.
 */
package WelviVio;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Animated bar: a dashed inner rectangle whose dash offset runs from 100 down to 0 every 1500 ms,
 * repeating until the indicator leaves its scene, so the dashes appear to crawl along the outline.
 */
public class LoadingIndicator extends Parent {
    private Timeline timeline = new Timeline();
    /**
     * Starts at 100 and is animated to 0; with a 10-unit dash period, 100 is ten whole periods, so
     * the jump back to 100 at each restart does not show.
     */
    private DoubleProperty stroke  = new SimpleDoubleProperty(100);
    public VBox root;

    public LoadingIndicator() {
        timeline.setCycleCount(Timeline.INDEFINITE);  

        KeyValue kv = new KeyValue(stroke, 0);
        KeyFrame kf = new KeyFrame(Duration.millis(1500), kv);

        timeline.getKeyFrames().add(kf);
        timeline.play();
        
        root = new VBox();
        // Stopped once out of its scene, so that a removed indicator can be collected.
        root.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null)
                timeline.stop();
            else
                timeline.play();
        });
        
        String cssLayout = "-fx-border-color: CORNFLOWERBLUE;\n" +
                "-fx-border-insets: 4;\n" +
                "-fx-border-width: 3;\n" +        		
		        "-fx-background-color: #FFFFFF;\n";
		        
		root.setStyle(cssLayout);
		        
        StackPane progressIndicator = new StackPane();
        progressIndicator.setStyle("-fx-background-color: #FFFFFF;");
        
        Insets insets = new Insets(30, 10, 10, 10);
        progressIndicator.setPadding(insets);

        Rectangle bar = new Rectangle(350.f, 13);
        bar.setStyle("-fx-background-color: #FFFFFF;");
        bar.setFill(Color.TRANSPARENT);
        bar.setStroke(Color.CORNFLOWERBLUE);
        bar.setArcHeight(15);
        bar.setArcWidth(15);
        bar.setStrokeWidth(2);

        Rectangle progress = new Rectangle(342.f, 6);
        progress.setStyle("-fx-background-color: #FFFFFF;");
        progress.setFill(Color.WHITE);
        progress.setStroke(Color.CORNFLOWERBLUE);
        progress.setArcHeight(8);
        progress.setArcWidth(8);
        progress.setStrokeWidth(1.5);
        // Pattern is 3 drawn, 7 gap, repeated, giving a period of 3 + 7 = 10 units along the
        // outline.
        progress.getStrokeDashArray().addAll(3d, 7d,3d, 7d);
        progress.strokeDashOffsetProperty().bind(stroke);

        // Added before the outline, so the 342 by 6 dashed rectangle is drawn beneath the 350 by
        // 13 rounded bar, both centred by the StackPane.
        progressIndicator.getChildren().add(progress);
        progressIndicator.getChildren().add(bar);
        
        root.getChildren().add(progressIndicator);
        
        // The VBox is this Parent's only child; it is also public so callers can reach it
        // directly.
        getChildren().add(root);
    }
}
