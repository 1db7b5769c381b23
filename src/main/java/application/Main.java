/*
 * Starts the JavaFX window by loading the Video FXML layout into a 400 by 730 scene, adding a
 * stylesheet and an icon read from the class path, then showing and placing the stage. Main
 * registers itself as an observer of the VideoController from that layout, so each notification
 * resizes and repositions the window using the controller's width and height. Closing the window
 * marks the controller closed and launches aladdin.exe from a directory derived from the
 * class-loader root. Any failure during start is printed and the application exits.
 */
package application;

import WelviVio.VideoController;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application implements Observer {

  private Stage currentStage = null;
  
  /**
   * Sizes the stage from the controller's values, centres it, then moves it down by half its
   * centred Y; for example, a centred Y of 100 becomes 150.
   */
  @Override
  public void update(Observable o, Object arg)  {
    int winWidth = ((VideoController)o).getWinWidth();
	int winHeight = ((VideoController)o).getWinHeight();
	currentStage.setWidth(winWidth);
	currentStage.setHeight(winHeight);
    currentStage.centerOnScreen();
    currentStage.setY( currentStage.getY() * 3.0 / 2.0 );
  }

  @Override
	public void start(Stage primaryStage) {
		try {
			
		  FXMLLoader loader = new FXMLLoader( getClass().getResource("/WelviVio/Video.fxml"));		
		  BorderPane rootElement = loader.load();
		  Scene scene = new Scene(rootElement,400,730);
		  scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
     	  final URL url = getClass().getResource("/WelviVio/datalogic.png");
          final InputStream input = url.openStream();
          final Image image = new Image(input);
          // The Image constructor reads the whole stream, so the stream can be closed straight
          // away.
          input.close();
          primaryStage.getIcons().add(image);
          primaryStage.setTitle("Scanner video");
		  primaryStage.setScene(scene);
		  primaryStage.show();
		  primaryStage.centerOnScreen();
		  primaryStage.setY( primaryStage.getY() * 3.0 / 2.0 );
		  // Set before the observer is added, so update always has a stage to resize.
		  currentStage = primaryStage;
		  
		  VideoController controller = loader.getController();
		  // Add an Observer that will size the frame 
		  controller.addObserver( this );
		  controller.setWinWidth(400);
		  controller.setWinHeight(600);
		  controller.primaryStage = currentStage;
		  
		  primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>(){
			    @Override
			    public void handle(WindowEvent we) {
			    	try {
		                controller.setClosed();
		                final String classLoaderRoot = getClass().getClassLoader().getResource("").toString();
		                // The class-loader root URL with "resource/WelviVio/" removed gives
		                // the directory holding aladdin.exe, which is also used as its working
		                // directory.
		                String aladdinDirectory = classLoaderRoot.replace("resource/WelviVio/", "");
		                // A null environment lets the child inherit this process's environment,
		                // and the final argument sets its working directory; any failure is only
		                // printed, and the window still closes because the event is not consumed.
		                Runtime.getRuntime().exec(new File(new URI(aladdinDirectory + "aladdin.exe")).getAbsolutePath() , null, new File( new URI(aladdinDirectory)));
		            } catch( Exception e) {
		            	e.printStackTrace();
		            }
			    }
			});
	} catch( Exception e) {
			e.printStackTrace();
			// Ends the application, so a failed startup does not leave it running with no window.
			Platform.exit();
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}
}
