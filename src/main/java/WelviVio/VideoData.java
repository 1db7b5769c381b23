/*
 * Builds six frame panels when constructed: each is a hidden, centred, bordered VBox holding an
 * ImageView fitted to 350 by 270 and a check box. The public arrays are parallel, so one index
 * refers to the same frame in each of them. ByteMatrix and FullResolutionSizeArray are created
 * with six empty slots and are left for other code to fill. The enums and frame sizes are static,
 * so they can be used without an instance.
 */
package WelviVio;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class VideoData {
	
	static public enum ImageTypes {
		Preview,
		FullResolution
	}
	
	static public enum SerialComMachineStates {
		WaitForNewImage,
		ReceivingImage
	}
 
	static public double FrameHeight = 270.f;
	static public double FrameWidth = 350.f;
	
	public VBox[] VBoxArray;	
	public ImageView[] ImagesViewArray;
	public CheckBox[] CheckBoxArray;
	public Integer[] FullResolutionSizeArray;
	public byte [][] ByteMatrix;
	private int framesNumber;

	public VideoData() {
	     framesNumber = 6;   // fixed number of video frames
	     Insets insets = new Insets( 7, 5, 5, 7);

	    VBoxArray = new VBox[framesNumber];
	    ImagesViewArray = new ImageView[framesNumber]; 
	    CheckBoxArray = new CheckBox[framesNumber]; 
	    FullResolutionSizeArray = new Integer[framesNumber]; 
	    // Only the outer dimension is allocated; each of the six rows stays null until a byte
	    // array is assigned to it.
	    ByteMatrix = new byte[framesNumber][];
	    
	    for( int i = 0; i < framesNumber; i++ ){
		  ImagesViewArray[i] = new ImageView();
		  ImagesViewArray[i].setFitWidth(FrameWidth);
		  ImagesViewArray[i].setFitHeight(FrameHeight);
	      // Labels are one-based: index 0 shows "1" and index 5 shows "6".
	      CheckBoxArray[i] = new CheckBox( String.valueOf( i + 1 ));
	      VBoxArray[i] = new VBox();	

	      String cssLayout = "-fx-border-color: CORNFLOWERBLUE;\n" +
			                 "-fx-border-insets: 5;\n" +
			                 "-fx-border-width: 3;\n";	        		
	      
          VBoxArray[i].setStyle(cssLayout);
	      VBoxArray[i].setPadding(insets);
 	      VBoxArray[i].alignmentProperty().set(Pos.CENTER);
 	      // Every panel starts hidden and unchecked, so nothing shows until a panel is made
 	      // visible.
 	      VBoxArray[i].setVisible(false);

	      ImagesViewArray[i].setStyle("-fx-background-color: #FFFFFF;");
	      CheckBoxArray[i].setSelected(false);
	      
	      VBoxArray[i].getChildren().add( ImagesViewArray[i] );
	      VBoxArray[i].getChildren().add( CheckBoxArray[i] );
	    }
 	}
}
