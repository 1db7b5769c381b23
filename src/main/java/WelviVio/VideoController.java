/*
 * Drives a JavaFX window that streams JPEG preview frames from a camera module over a serial port
 * and keeps a grid of captured full-resolution images. initialize wires up the port list, the
 * sliders and the saved settings. startVideo opens the chosen port, attaches a data listener and
 * starts a timer that runs grabFrame every timerTick milliseconds. Each serial event goes to
 * SerialUsbComManagement, a two-state machine that parses a 16-byte '$i' header, requests the
 * image, gathers JPEG bytes until the announced size is reached, then shows a preview or pushes a
 * full-resolution image into the grid. The serial listener thread, the timer thread and the JavaFX
 * thread share the volatile flags busy, videoActive, newImageReceived and changeBrightContrast.
 */
package WelviVio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Extends Observable so that observers registered elsewhere are told when the preferred window
 * size changes, which happens once the image grid is added.
 */
public class VideoController extends Observable
{
    /**
     * Owner for the directory chooser and the loading window; it must be set before a
     * full-resolution image arrives or a save is requested.
     */
    public Stage primaryStage;
    
    /**
     * Preferred window size, read and written only under the object lock through the synchronized
     * accessors below.
     */
    private int WinWidth = 400;
    private int WinHeight = 600;
    @FXML
    private Button button;
    @FXML
    private Button saveAllButton;
    @FXML
    private ImageView buttonImageView; // icon of the FXML button
    @FXML
    private ImageView currentFrame; // the FXML image view
    @FXML
    private HBox hBoxFrame;
    @FXML
    private Slider brightnessSlider;
    @FXML
    private Button brightnessResetButton;
    @FXML
    private Label brightnessSliderValue;
    @FXML
    private Slider contrastSlider;
    @FXML
    private Button contrastResetButton;
    @FXML
    private Label contrastSliderValue;
    @FXML
    private Label labelFPS;
    @FXML
    private ListView serialListView;
    @FXML
    private TitledPane portsListExpander;
    @FXML
    private SplitPane splitPane;
    @FXML
    private StackPane stackPaneImageReceivedContainer;
    @FXML
    private BorderPane mainBorderPane;
    @FXML
    private Label labelPortUsed;
    
    /**
     * Modal loading window shown while a full-resolution image is transferred and closed from
     * grabFrame when the next preview is requested.
     */
    private Stage loadingStage;
    
    /**
     * Items bound to serialListView; the position of each entry matches the same index in
     * serialPortsListArray.
     */
    protected ListProperty<String> listProperty = new SimpleListProperty<String>();
    protected List<String> serialPortsList = new ArrayList<String>();
    /**
     * Port objects in the same order as the list view, so the selected index picks the port to
     * open.
     */
    SerialPort[] serialPortsListArray = null;
     
    /**
     * Single-thread scheduler that runs grabFrame; a new one is created on each start and shut
     * down in stopAcquisition.
     */
    private ScheduledExecutorService timer;

    // a flag to change the button behavior
    private volatile boolean videoActive;
    /**
     * Port opened by startVideo and used by every send, read and close until stopAcquisition
     * closes it.
     */
    private SerialPort seriaPortUsed = null;
    /**
     * Command buffers sent to the device; the transfer and preview ones are rebuilt with
     * brightness and contrast by updateBrightnessContrastCmd, while the abort one keeps its
     * initial value.
     */
    private byte[] HOST_CMD_IMG_TX = null;
    private byte[] HOST_CMD_ABORT_IMAGE_CAPTURE = null;
    private byte[] HOST_CMD_CAPTURE_WITH_PREVIEW = null;
    /**
     * Set while one serial event is parsing a buffer so that an overlapping event skips reading
     * and parsing; cleared on every exit path, including exceptions.
     */
    private volatile boolean busy = false;
    /**
     * Timer period in milliseconds for grabFrame, also the longest wait for the timer to
     * terminate.
     */
    private long timerTick = 89;
    /**
     * False until the first full-resolution image has built the grid; addImageToGrid then switches
     * from filling every slot to shifting slots.
     */
    private boolean firstFrameSaved = false;
    private VideoData videoData = new VideoData();
    /**
     * Tells grabFrame to send the capture-with-preview command; true at start and after each
     * full-resolution image, false once the command is sent.
     */
    private volatile boolean newImageReceived = false;
    /**
     * Number of grid cells revealed so far, capped at the number of VBox cells.
     */
    private int counterImageReceived = 0;
    /**
     * Time in milliseconds of the last completed image; 0 turns off the 4000 ms frame timeout in
     * grabFrame and gives the first preview no real interval for the fps value.
     */
    private long startTime = 0;
    /**
     * Time in milliseconds of the last serial event; 0 turns off the 4000 ms gap check in
     * SerialUsbComManagement.
     */
    private long serialStartTime = 0;
    private long stopTime;
    private Integer imageSizeToShow = 0;
    private Integer imageSizeFullResolution;
    private Double fps = 0.0;
    /**
     * Null until the first full-resolution image creates the grid; grabFrame sizes the preview
     * differently depending on whether it exists.
     */
    private ScrollPane rightMainBoarderPaneScrollPane;
    /**
     * Pause in milliseconds before the next preview command: shortTime after a preview, longTime
     * after a full-resolution image.
     */
    private int holdOnResetPreview = 0;
    private int shortTime = 10;
    private int longTime = 500;
    private String logFile = "WelviVioLog.txt";
    /**
     * Chunks of JPEG data gathered for the image in progress, joined once imgSize reaches zero or
     * below.
     */
    private List<byte[]> globalBytesList = null;               // List that contains the images received
    /**
     * Parser state: WaitForNewImage looks for a header, ReceivingImage collects the JPEG bytes;
     * reset to WaitForNewImage by startVideo and after each finished image.
     */
    private VideoData.SerialComMachineStates serialComeMachineStates = VideoData.SerialComMachineStates.WaitForNewImage;
    private boolean startJpeg = false;      // Flag ON if the jpeg image has been found in the buffers received
    /**
     * Prepended to the next read so that a header or JPEG start split across two reads is still
     * found.
     */
    private byte[] pendingBytes = new byte[0];  // Start of a header or of the jpeg image that goes on in the next read
    /**
     * Bytes still expected for the current image, taken from the header and reduced by each stored
     * chunk.
     */
    private Integer imgSize = 0;            // Size of the current image to be received
    private VideoData.ImageTypes imageType;
    /**
     * Set by either slider; after the next preview completes, the preview command is rebuilt and
     * resent with the new values, then the flag is cleared.
     */
    private volatile boolean changeBrightContrast = false;

    
    /**
     * Init the controller, at start time
     */
    public void initialize() throws IOException
    {  
        // Draws a blue border around the preview container.
        String cssLayout = "-fx-border-color: CORNFLOWERBLUE;\n" +
                           "-fx-border-insets: 5;\n" +
                           "-fx-border-width: 3;\n";
        hBoxFrame.setStyle(cssLayout);
        Insets insets = new Insets(5, 5, 5, 5);
        hBoxFrame.setPadding(insets);
        
        SettingsData decodedSettings = null;
        // A missing or unreadable settings file is ignored, leaving decodedSettings null so that
        // no port is restored.
        try
        {
            // Read input file with settings previously saved
            FileInputStream fis = new FileInputStream("SettingsData.xml");
            XMLDecoder decoder = new XMLDecoder(fis);
            decodedSettings = (SettingsData) decoder.readObject();
            decoder.close();
            fis.close();            
        } catch (Exception ex) {}               
        
        this.videoActive = false;
        
        /*  Define here the commands structure to be sent through the serial line. */

        /* The CMD_IMG_TX allows to transfer to the host the JPEG image previously grabbed from the camera */
        HOST_CMD_IMG_TX = "x030000000000\r".getBytes();

        /* The CMD_ABORT_IMAGE_CAPTURE allows to stop the camera module preview */
        HOST_CMD_ABORT_IMAGE_CAPTURE = "x040000000000\r".getBytes();

        /* The CMD_CAPTURE_WITH_PREVIEW allows to starts or to restarts the pipeline and to grab the JPEG image */
        HOST_CMD_CAPTURE_WITH_PREVIEW = "x007000000000\r".getBytes();
        
        //Fill dynamically the List to show up
        serialPortsListArray = SerialPort.getCommPorts();
        // Builds display strings in the same order as the port array so that list indexes map back
        // to ports.
        for (int i = 0; i < serialPortsListArray.length; i++)
        {
            serialPortsList.add(serialPortsListArray[i].toString());
        }         
        listProperty.set(FXCollections.observableArrayList(serialPortsList));
        serialListView.itemsProperty().bind(listProperty);
                
        // When a port is chosen, shows its name and collapses the list; during streaming it
        // restarts on the new port.
        serialListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {        
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)             
            {
                labelPortUsed.setText(newValue);
                portsListExpander.setExpanded(false);
                
                if (videoActive == true)
                {
                    try 
                    {
                        //Stop and restart the video
                        startVideo();                
                        // The first startVideo stops because videoActive is true; this second call
                        // starts on the new selection, skipped when the selection was cleared.
                        if (newValue != null)
                            startVideo();
                    } 
                    catch (IOException ex) 
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });
        
        // Rescans ports each time the list panel opens, so devices plugged in later appear.
        portsListExpander.expandedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                // Only a closed-to-open change triggers the rescan, not collapsing the panel.
                if ((newValue == true) && (oldValue == false))
                {
                    // Replaces both the array and the list together so that the selected index
                    // still points at the matching port.
                    listProperty = new SimpleListProperty<String>();
                    serialPortsList = new ArrayList<String>();
                    serialPortsListArray = SerialPort.getCommPorts();
                    for (int i = 0; i < serialPortsListArray.length; i++)
                    {
                        serialPortsList.add(serialPortsListArray[i].toString());
                    }             
                    listProperty.set(FXCollections.observableArrayList(serialPortsList));
                    serialListView.itemsProperty().bind(listProperty);
                }
            }
        });
        
        // Selects the port saved at the last close when it is present now; selecting runs the
        // listener above, which does not restart because video is not yet active.
        if (decodedSettings != null)
        {
            for (int i = 0; i < serialPortsList.size(); i++)
            {
                if (serialPortsList.get(i).equals(decodedSettings.getSerialPortUsed()))
                {
                    //Highlight the corret serial port in the list
                    serialListView.scrollTo(i);
                    serialListView.getSelectionModel().select(i);
                    // The guard stops a second matching entry from toggling the video off again.
                    if (videoActive == false)
                        startVideo();
                }
            }
        }
        
        // Shows the slider's starting value as a rounded percent before any change event fires.
        brightnessSliderValue.setText(Math.round((brightnessSlider.getValue())) + "%"); // update the value on start-up
        brightnessSlider.setTooltip(new Tooltip(Math.round((brightnessSlider.getValue())) + "%"));
        brightnessSlider.valueProperty().addListener(new ChangeListener<Number>() {   // add the listener to detect slider change
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                if (newValue == null) {
                    brightnessSliderValue.setText("");
                }
                else {
                    brightnessSliderValue.setText(Math.round((newValue.intValue()))  + "%");
                    brightnessSlider.setTooltip(new Tooltip(Math.round((newValue.intValue())) + "%"));
                    // Marks the new value for the device; it is sent after the next preview
                    // completes rather than at once.
                    changeBrightContrast = true;
                }
            }
        });
        contrastSliderValue.setText(Math.round((contrastSlider.getValue())) + "%"); // update the value on start-up
        contrastSlider.setTooltip(new Tooltip(Math.round((contrastSlider.getValue())) + "%"));
        contrastSlider.valueProperty().addListener(new ChangeListener<Number>() {   // add the listener to detect slider change
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                if (newValue == null) {
                    contrastSliderValue.setText("");
                }
                else {
                    contrastSliderValue.setText(Math.round((newValue.intValue()))  + "%");
                    contrastSlider.setTooltip(new Tooltip(Math.round((newValue.intValue())) + "%"));
                    // Same deferred update as for brightness.
                    changeBrightContrast = true;
                }
            }
        });
    } // End Init

    
    /**
     * Observers are notified only when the width really changes, and the notification runs while
     * holding the lock.
     */
    public void setWinWidth(int winWidth)
    {
        synchronized (this) {
            if (winWidth != this.WinWidth)
            {
                this.WinWidth = winWidth;
                setChanged();
                notifyObservers();
            }
        }
    }
    
    /**
     * Same rule as setWinWidth: notify only on a real change.
     */
    public void setWinHeight(int winHeight)
    {
        synchronized (this)
        {
            if (winHeight != this.WinHeight)
            {
                this.WinHeight = winHeight;
                setChanged();
                notifyObservers();
            }
        }
    }
    
    public synchronized int getWinWidth()
    {
        return this.WinWidth;
    }
    
    public synchronized int getWinHeight()
    {
        return this.WinHeight;
    }
    
    /**
     * Called on window close: clears videoActive first so that stopAcquisition does not restart,
     * then saves the label's port name to SettingsData.xml for initialize to restore.
     */
    public void setClosed() throws IOException
    {
        this.videoActive = false;
        stopAcquisition();       
        SettingsData settingsData = new SettingsData();
        settingsData.setSerialPortUsed(labelPortUsed.getText());
               
        /* Write the settings data in a XML file */
        FileOutputStream fos = new FileOutputStream("SettingsData.xml");
        XMLEncoder encoder = new XMLEncoder(fos);
        encoder.setExceptionListener(new ExceptionListener() 
        {
            public void exceptionThrown(Exception e) 
            {
                System.out.println("Exception! :" + e.toString());
            }
        });
        encoder.writeObject(settingsData);
        encoder.close();             
        fos.close();
    }
    /**
     * Toggles streaming: with no active video and a port selected it opens the port and starts the
     * timer; otherwise it stops and shows the start icon.
     */
    @FXML
    protected void startVideo() throws IOException
    {
        System.out.println("Enter startVideo!");
        
        // A click with no port selected falls to the stop branch, which leaves the video stopped.
        if ((this.videoActive == false) && (serialListView.getSelectionModel().getSelectedIndex() >= 0))
        {
            // start the video capture
            try 
            {
                // Clears parser state left by an earlier run so that the first bytes are searched
                // for a header.
                serialComeMachineStates = VideoData.SerialComMachineStates.WaitForNewImage;
                pendingBytes = new byte[0];
                hBoxFrame.setVisible(true);
                
                // get the serial port
                seriaPortUsed = serialPortsListArray[serialListView.getSelectionModel().getSelectedIndex()];
                // The port is configured only when it is opened here: 115200 baud, 8 data bits, 1
                // stop bit, no parity, no flow control.
                if (!seriaPortUsed.isOpen())
                { 
                    seriaPortUsed.openPort();
                    System.out.println("OPEN SERIAL PORT!");
                    seriaPortUsed.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
                    seriaPortUsed.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                }
                // Every data-available event on the port goes straight to the parsing state
                // machine.
                seriaPortUsed.addDataListener(new SerialPortDataListener() 
                {
                    public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
                    
                    public void serialEvent(SerialPortEvent event)
                    {                  
                        SerialUsbComManagement(event);
                    }
                });
                // newImageReceived = true makes the first timer run send the capture-with-preview
                // command, and zero times keep both timeouts off until the first data.
                this.videoActive = true;
                busy = false;
                newImageReceived = true;
                startTime = 0;
                serialStartTime = 0;
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // grab a frame every "timerTick"
            Runnable frameGrabber = new Runnable()
            {
                public void run()
                {
                    grabFrame();
                }
            };            
            // fixed rate from time 0, so grabFrame runs at once and then every timerTick ms.
            this.timer = Executors.newSingleThreadScheduledExecutor();
            this.timer.scheduleAtFixedRate(frameGrabber, 0, timerTick, TimeUnit.MILLISECONDS);

            // update button icon
            URL url = getClass().getResource("/WelviVio/stop.png");
            // Swaps the button icon and text to show that a click will now stop the video.
            InputStream input = url.openStream();
            Image image = new Image(input);
            input.close();
            this.buttonImageView.setImage(image);
            this.button.setText("Stop Video");            
        }
        else
        {
            // Clearing videoActive before stopAcquisition keeps it from scheduling a restart.
            this.videoActive = false;
            stopAcquisition();
            
            // update button icon
            URL url = getClass().getResource("/WelviVio/start.png");
            InputStream input = url.openStream();
            Image image = new Image(input);
            input.close();
            this.buttonImageView.setImage(image);
            this.button.setText("Start Video");
        }
    }
    
    @FXML
    protected void brightnessReset()
    {
        // Zero counts as positive in updateBrightnessContrastCmd, so a reset sends "00" value and
        // "00" sign.
        brightnessSlider.setValue(0.0);    
    }
    
    @FXML
    protected void contrastReset()
    {
        contrastSlider.setValue(0.0);
    }
    
    /**
     * Writes each checked grid slot's JPEG bytes to the chosen folder as the checkbox text plus
     * ".jpeg"; a cancelled dialog writes nothing, and the first failed write stops the loop with a
     * RuntimeException.
     */
    @FXML
    protected void saveSelectedFrames()
    {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose folder to save...");
        File selectedDirectory = chooser.showDialog(this.primaryStage);
        if (selectedDirectory != null)
        {
            for (int i = 0; i < videoData.CheckBoxArray.length; i++)
            {
                if (videoData.CheckBoxArray[i].isSelected())
                {
                    try
                    {
                        Path path = Paths.get(selectedDirectory.getAbsolutePath(), videoData.CheckBoxArray[i].getText() + ".jpeg");
                        Files.write(path, videoData.ByteMatrix[i]);
                    } catch (IOException e) {
                         throw new RuntimeException(e);
                    }
                }
            }
        }
    }
    
    /**
     * Builds and shows the window on the JavaFX thread because it is called from the serial
     * listener thread.
     */
    private void openLoadingStage()
    {
        Platform.runLater(() -> 
        {
            LoadingIndicator loading = new LoadingIndicator();
            StackPane secondaryLayout = new StackPane();
            secondaryLayout.getChildren().add(loading.root);
            Scene secondScene = new Scene(secondaryLayout, 400, 100);
            loadingStage = new Stage();
            loadingStage.setTitle("Second Stage");
            loadingStage.setScene(secondScene);
            loadingStage.setOnHidden(event -> secondaryLayout.getChildren().clear());
            loadingStage.initStyle(StageStyle.UNDECORATED);
            loadingStage.initModality(Modality.APPLICATION_MODAL);
            loadingStage.centerOnScreen();
            loadingStage.initOwner(primaryStage);
            // Puts the window's top-left corner at the centre of the main window, overriding
            // centerOnScreen.
            loadingStage.setX(primaryStage.getX() + primaryStage.getWidth() / 2);
            loadingStage.setY(primaryStage.getY() + primaryStage.getHeight() / 2);
            loadingStage.show();
        });
    }
    
    /**
     * Posted to the JavaFX thread because grabFrame runs on the timer thread.
     */
    private void closeLoadingStage()
    {
        Platform.runLater(() -> 
        {
            loadingStage.close(); 
        });
    }

    /**
     * Encodes the slider values into the preview and transfer commands as two hex digits each,
     * then a sign byte "00" for zero or positive and "01" for negative. Example: brightness -20
     * and contrast 5 give "14", "05", "01", "00", so the preview command is "x007114050100\r".
     */
    private void updateBrightnessContrastCmd()
    {
        String previewCmd = "";
        String contrastSgn = "";
        String brightnessSgn = "";
        String strContrastValue = "";
        String strBrightnessValue = "";
        
        if (contrastSlider.getValue() >= 0)
            contrastSgn = "00";
        else
            contrastSgn = "01";
        if (brightnessSlider.getValue() >= 0)
            brightnessSgn = "00";
        else
            brightnessSgn = "01";

        // The fraction is dropped and the sign is carried separately, so -20.7 becomes 20, hex
        // "14".
        int intContrastValue = (int) Math.abs(contrastSlider.getValue());
        strContrastValue = Integer.toHexString(intContrastValue);
        // Pads single hex digits, for example 5 becomes "05", to keep a fixed field width.
        if (strContrastValue.length() == 1)
            strContrastValue = "0" + strContrastValue;
        int intBrightnessValue = (int) Math.abs(brightnessSlider.getValue());
        strBrightnessValue = Integer.toHexString(intBrightnessValue);
        if (strBrightnessValue.length() == 1)
            strBrightnessValue = "0" + strBrightnessValue;

        previewCmd = "x0071" + strBrightnessValue + strContrastValue + brightnessSgn + contrastSgn + "\r";
        HOST_CMD_CAPTURE_WITH_PREVIEW = previewCmd.getBytes();
            
        String imgTxCmd = "x0301" + strBrightnessValue + strContrastValue + brightnessSgn + contrastSgn + "\r";
        HOST_CMD_IMG_TX = imgTxCmd.getBytes();
    }

    /**
     * Runs on the serial library's event thread for each data-available event; any exception is
     * logged to the file and busy is cleared so that later events are parsed.
     */
    private void SerialUsbComManagement(SerialPortEvent event) 
    {
        try 
        {
            System.out.println(Calendar.getInstance().getTime() + " - Received data on USB-COM, busy = " + busy +
                                                                ", startTime = " + startTime + ", serialStartTime = " + serialStartTime);

            // More than 4000 ms since the previous event stops acquisition, which restarts it
            // while videoActive is true.
            if (((Calendar.getInstance().getTimeInMillis() - serialStartTime) > 4000) && (serialStartTime > 0))
            {
                System.out.println(Calendar.getInstance().getTime() + " - TIMEOUT during the receiving of the current data on USB");
                stopAcquisition();
                return;
            }
            serialStartTime = Calendar.getInstance().getTimeInMillis();
            // Waits briefly so that more of the burst is in the buffer before bytesAvailable is
            // read.
            Thread.sleep(5);
            
            SerialPort comPort = null;
            byte[] bytesReceived = null;

            // Joins the leftover pendingBytes with every byte now available, reading new data
            // after the leftover. Example: 3 pending plus 20 available give a 23-byte buffer with
            // new data at offset 3.
            if (!busy)
            {
                comPort = event.getSerialPort();
                bytesReceived = new byte[pendingBytes.length + comPort.bytesAvailable()];
                System.arraycopy(pendingBytes, 0, bytesReceived, 0, pendingBytes.length);
                seriaPortUsed.readBytes(bytesReceived, bytesReceived.length - pendingBytes.length, pendingBytes.length);
                pendingBytes = new byte[0];
            }

            // bytesReceived is null when busy was set, so the branches below rely on busy being
            // clear.
            switch (serialComeMachineStates)
            {
                case WaitForNewImage:         // check the header to understand which type of image has been sent
                    if ((bytesReceived.length > 0) && !busy)
                    {
                        busy = true;
                        int startIndex = 0;
                        // Finds the first '$' that is followed by 'i' or is the last byte; with no
                        // match startIndex stays 0.
                        for (int i = 0; i < bytesReceived.length; i++)
                        {
                            if ((bytesReceived[i] == 0x24) &&
                                ((i + 1 == bytesReceived.length) || (bytesReceived[i+1] == 0x69)))        // found ASCII '$i' string, or '$' ending the read
                            {
                                startIndex = i;
                                break;
                            }
                        }
                        // A header is 16 bytes from '$', so a shorter tail is kept for the next
                        // read. A full-length buffer not starting with '$i' at startIndex is
                        // dropped.
                        if (bytesReceived.length - startIndex < 16)       // the header goes on in the next read
                            pendingBytes = Arrays.copyOfRange(bytesReceived, startIndex, bytesReceived.length);
                        else if ((bytesReceived[startIndex+0] == 0x24) &&
                            (bytesReceived[startIndex+1] == 0x69))        // found ASCII '$i' string
                        {
                            // Any type byte other than the two below is handled as a
                            // full-resolution image.
                            imageType = VideoData.ImageTypes.FullResolution;
                            if (bytesReceived[startIndex+2] == 0x30)     // full resolution image
                            {
                                imageType = VideoData.ImageTypes.FullResolution;
                                System.out.println(Calendar.getInstance().getTime() + " - Received the Full Resolution Image Ready Message");
                            }
                            else if (bytesReceived[startIndex+2] == 0x31)     // preview image
                            {
                                imageType = VideoData.ImageTypes.Preview;
                                System.out.println(Calendar.getInstance().getTime() + " - Received the Preview Image Header Message");
                            }
                            // Bytes 4 to 11 after '$' hold the size as eight ASCII hex digits; for
                            // example "00001A2B" decodes to 6699 bytes.
                            byte[] pictureLength = new byte[8];
                            for (int j = 0; j < pictureLength.length; j++)
                                pictureLength[j] = bytesReceived[startIndex + j + 4];
                            String imageSize = new String(pictureLength);
                            imgSize = Integer.decode("0x" + imageSize);
                            if (imageType == VideoData.ImageTypes.Preview)
                                imageSizeToShow = imgSize;
                            else if (imageType == VideoData.ImageTypes.FullResolution)
                                imageSizeFullResolution = imgSize;

                            // Two checksums are computed over the signed header bytes: one starts
                            // from 312 and adds bytes 2 to 11, the other adds bytes 0 to 11; the
                            // header is accepted when its four hex digits at bytes 12 to 15 match
                            // either one.
                            int crcCalculated_vers1 = 312;
                            for (int i = startIndex+2; i < startIndex+12; i++)
                                crcCalculated_vers1 = crcCalculated_vers1 + bytesReceived[i];

                            int crcCalculated_vers2 = 0;
                            for (int i = startIndex+0; i < startIndex+12; i++)
                                crcCalculated_vers2 = crcCalculated_vers2 + bytesReceived[i];

                            byte[] crcAscii = new byte[4];
                            crcAscii[0] = bytesReceived[startIndex + 12];
                            crcAscii[1] = bytesReceived[startIndex + 13];
                            crcAscii[2] = bytesReceived[startIndex + 14];
                            crcAscii[3] = bytesReceived[startIndex + 15];
                            String crcReadedHex = new String(crcAscii);
                            // Non-hex characters make decode throw, which ends in the catch with
                            // busy cleared and the state unchanged.
                            Integer crcReadedHexInt = Integer.decode("0x" + crcReadedHex);

                            // A header failing both checksums leaves the state in WaitForNewImage,
                            // so the next read is searched again.
                            if ((crcReadedHexInt == crcCalculated_vers1) || (crcReadedHexInt == crcCalculated_vers2))
                            {
                                // Header has been recognized, grab the JPEG data
                                if (bytesReceived[startIndex+2] == 0x30)     // full resolution image
                                    openLoadingStage();
                                startJpeg = false;
                                // Starts a fresh chunk list and JPEG search before the transfer
                                // command asks the device for the image data.
                                globalBytesList = new ArrayList<byte[]>();
                                // Send the command to transfer the image
                                seriaPortUsed.writeBytes(HOST_CMD_IMG_TX, HOST_CMD_IMG_TX.length);
                                System.out.println(Calendar.getInstance().getTime() + " - Sent the CMD_IMG_TX, Image Size to receive: " + imgSize + " bytes");
                                serialComeMachineStates = VideoData.SerialComMachineStates.ReceivingImage;
                            }
                        }
                        // Cleared after every header attempt, whether or not a header was found.
                        busy = false;
                    }
                    break;

                // Stores JPEG data chunks and, once imgSize drops to zero or below, decodes and
                // dispatches the image.
                case ReceivingImage:          // check the sequence of bytes to understand if the jpeg image has started
                    if ((bytesReceived.length > 0) && !busy)
                    {
                        busy = true;
                        // Before the JPEG start is found, bytes ahead of it are discarded and only
                        // data from the start onward is kept.
                        if (startJpeg == false)
                        {
                            int startImageReceivedIndex = 0;
                            byte[] bytes2Received = null;
                            // Searches for the three-byte JPEG start sequence; once found, every
                            // later byte of this read is copied at its offset from the start.
                            for (int i = 0; i < bytesReceived.length; i++)
                            {
                                if (startJpeg)
                                    bytes2Received[i - startImageReceivedIndex] = bytesReceived[i];
                                else if ((i + 2 < bytesReceived.length) && (bytesReceived[i] == -1) && (bytesReceived[i+1] == -40) && (bytesReceived[i+2] == -1))
                                {
                                    startImageReceivedIndex = i;
                                    bytes2Received = new byte[bytesReceived.length - startImageReceivedIndex];
                                    bytes2Received[0] = bytesReceived[startImageReceivedIndex];
                                    startJpeg = true;
                                }
                            }
                            // Counts only the stored bytes against imgSize; with no start found,
                            // the last two bytes are kept so that a sequence split across reads
                            // can still match, and shorter reads are kept whole.
                            if (startJpeg)
                            {
                                globalBytesList.add(bytes2Received);
                                imgSize -= bytes2Received.length;
                            }
                            else        // the jpeg start may go on in the next read
                                pendingBytes = Arrays.copyOfRange(bytesReceived, Math.max(0, bytesReceived.length - 2), bytesReceived.length);
                        }
                        else
                        {
                            // After the start is found, whole reads are stored and subtracted; for
                            // example 6699 expected minus chunks of 4000 and 2699 reaches 0.
                            globalBytesList.add(bytesReceived);
                            imgSize -= bytesReceived.length;
                        }
                        busy = false;
                    }
                    
                    // Also reached when this event skipped storing, so a finished image is handled
                    // once no other event is parsing.
                    if ((globalBytesList.size() > 0) && (imgSize <= 0) && !busy)
                    {
                        busy = true;
                        // Joins all chunks in order into one primitive byte array for the image
                        // decoder.
                        List<Byte> arrays = new ArrayList<>();
                        for (int i = 0; i < globalBytesList.size(); i++)
                        {
                            for (int j = 0; j < globalBytesList.get(i).length; j++)
                            {
                                arrays.add(globalBytesList.get(i)[j]);
                            }
                        }
                        Byte[] buf = new Byte[arrays.size()];
                        buf = arrays.toArray(buf);
                        arrays.clear();
                        arrays= null;
                        byte[] bytes = new byte[buf.length];
                        for (int j = 0; j < bytes.length; j++) 
                        {
                            bytes[j] = buf[j];
                        }                        
                        // Decodes the JPEG bytes into a JavaFX Image; the same bytes are kept for
                        // saving full-resolution images.
                        InputStream input = new ByteArrayInputStream(bytes);
                        Image imageToShow = new Image(input);

                        switch (imageType)
                        {
                            case Preview:
                                // A short pause before the next preview request after a preview, a
                                // longer one after a full-resolution image.
                                holdOnResetPreview = shortTime;
                                updateImageView(currentFrame, imageToShow);
                                System.out.println(Calendar.getInstance().getTime() + " - Preview Image receiving completed");
                                stopTime = Calendar.getInstance().getTimeInMillis();
                                // Frames per second from the gap since the last image, rounded to
                                // one decimal: 300 ms gives 10000/300 = 33.3, rounded 33, shown as
                                // 3.3.
                                fps = Math.round(10000.0 / (stopTime - startTime)) / 10.0;     // to one decimal, as the label shows it
                                startTime = stopTime;
                                // Applies a pending slider change by rebuilding the commands and
                                // requesting a new preview with them.
                                if (changeBrightContrast)
                                {
                                    changeBrightContrast = false;
                                    updateBrightnessContrastCmd();
                                    seriaPortUsed.writeBytes(HOST_CMD_CAPTURE_WITH_PREVIEW, HOST_CMD_CAPTURE_WITH_PREVIEW.length);
                                }
                                break;

                            case FullResolution:
                                // Restarting the timeout clock and setting newImageReceived makes
                                // grabFrame send the next preview request after longTime ms.
                                holdOnResetPreview = longTime;
                                addImageToGrid(new ImageView(imageToShow), bytes);
                                System.out.println(Calendar.getInstance().getTime() + " - Full Resolution Image receiving completed");
                                startTime = Calendar.getInstance().getTimeInMillis();
                                newImageReceived = true;
                                break;
                        }

                        // Back to header search for the next image, whatever its type.
                        serialComeMachineStates = VideoData.SerialComMachineStates.WaitForNewImage;
                        busy = false;
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            busy = false;
            UpdateLogFile(Calendar.getInstance().getTime() + "; " + Calendar.getInstance().getTimeInMillis() + "; " + "Exception occured. " + e.toString());
        }
    }

    /**
     * Runs on the timer thread every timerTick ms: refreshes the FPS label and preview sizing,
     * sends the preview request when one is due, and enforces the frame timeout.
     */
    private void grabFrame()
    {
        // effectively grab and process a single frame
        try
        {
            // UI changes are posted to the JavaFX thread; the label shows the last fps and preview
            // size computed by the serial thread.
            Platform.runLater(() -> 
            {
                labelFPS.setText("Current FPS = " + fps.toString() + " fps - Preview Image Size = " + imageSizeToShow + " byte");
                // Resizes only between requests, not in a run about to send a new preview request.
                if (newImageReceived == false)
                {
                    // Set the image container properly
                    if (rightMainBoarderPaneScrollPane != null)
                    {
                        // With the grid present, the preview gets the window width minus the grid
                        // width and a margin, with heights 50 less than widths.
                        double size = mainBorderPane.getWidth() - rightMainBoarderPaneScrollPane.getWidth() - 70;
                        hBoxFrame.setMaxWidth(size);
                        hBoxFrame.setMaxHeight(size - 50);
                        size = mainBorderPane.getWidth() - rightMainBoarderPaneScrollPane.getWidth() - 80;
                        currentFrame.setFitWidth(size);
                        currentFrame.setFitHeight(size - 50);
                    }
                    else
                    {
                        // Without the grid, the preview fills the window width less a fixed
                        // margin.
                        double size = mainBorderPane.getWidth() - 50;
                        hBoxFrame.setMaxWidth(size);
                        hBoxFrame.setMaxHeight(size - 80);
                        size = mainBorderPane.getWidth() - 60;
                        currentFrame.setFitWidth(size);
                        currentFrame.setFitHeight(size - 90);
                    }
                }
            });

            if (newImageReceived)
            {
                // Pauses shortTime or longTime ms, depending on the last image type, before
                // requesting the next preview.
                Thread.sleep(holdOnResetPreview);
                // Rebuilds the commands so that the request carries the current slider values.
                updateBrightnessContrastCmd();
                seriaPortUsed.writeBytes(HOST_CMD_CAPTURE_WITH_PREVIEW, HOST_CMD_CAPTURE_WITH_PREVIEW.length);
                System.out.println(Calendar.getInstance().getTime() + " - Command CMD_CAPTURE_WITH_PREVIEW sent");
                newImageReceived = false;                
                if (loadingStage != null)
                    closeLoadingStage();
            }
            // No image finished within 4000 ms of the last one: stopAcquisition runs, and with
            // videoActive still true it restarts streaming.
            if (((Calendar.getInstance().getTimeInMillis() - startTime) > 4000) && (startTime > 0))
            {
                System.out.println(Calendar.getInstance().getTime() + " - TIMEOUT during the receiving of the current data packet. Data to receive = " + imgSize + " bytes");
                stopAcquisition();
            }
        }
        catch (Exception e)
        {
            //Write to log file
            UpdateLogFile(Calendar.getInstance().getTime() + " - Exception during the frame elaboration: " + e);
            this.busy = false;
        }
    }
 
    /**
     * On the JavaFX thread, puts a new full-resolution image in slot 0 with a copy of its bytes,
     * shifts older slots down one and drops the last; the first image fills every slot and builds
     * the grid.
     */
    private void addImageToGrid(ImageView imageView, byte[] buffer)
    {
        Platform.runLater(() -> 
        {   
            // The first image is copied into every slot so that all slots hold an image before any
            // shift.
            if (firstFrameSaved == false)
            {
                drawImageReceivedContainer();

                for (int i = 0; i < videoData.ImagesViewArray.length; i++)
                {
                    videoData.ImagesViewArray[i].setImage(imageView.getImage());
                    videoData.FullResolutionSizeArray[i] = imageSizeFullResolution;
                    videoData.CheckBoxArray[i].setText("Image " + (i + 1) + " - Full res. image size = " + imageSizeFullResolution + " byte");

                    videoData.ByteMatrix[i] = new byte[buffer.length];
                    for (int index = 0; index < videoData.ByteMatrix[i].length; index++)
                        videoData.ByteMatrix[i][index] = buffer[index];
                }
                firstFrameSaved = true;
            }
            else
            {
                // Shift in downward the previos images
                for (int i = videoData.ImagesViewArray.length - 1; i > 0; i--)
                {
                    // Runs from the last slot backward so that each slot copies its neighbour
                    // before that neighbour is overwritten.
                    videoData.ImagesViewArray[i].setImage(videoData.ImagesViewArray[i-1].getImage());
                    videoData.CheckBoxArray[i].setText("Image " + (i + 1) + " - Full res. image size = " + videoData.FullResolutionSizeArray[i-1] + " byte");
                    videoData.FullResolutionSizeArray[i] = videoData.FullResolutionSizeArray[i-1];
                    videoData.ByteMatrix[i] = new byte[videoData.ByteMatrix[i-1].length];
                    for (int index = 0; index < videoData.ByteMatrix[i].length; index++)
                        videoData.ByteMatrix[i][index] = videoData.ByteMatrix[i-1][index];
                }
                videoData.ImagesViewArray[0].setImage(imageView.getImage());
                videoData.CheckBoxArray[0].setText("Image 1 - Full res. image size = " + imageSizeFullResolution + " byte");
                videoData.FullResolutionSizeArray[0] = imageSizeFullResolution;
                videoData.ByteMatrix[0] = new byte[buffer.length];
                for (int index = 0; index < videoData.ByteMatrix[0].length; index++)
                    videoData.ByteMatrix[0][index] = buffer[index];
            }

            // Reveals and checks one more cell per image until all cells are shown, so only cells
            // that hold images appear.
            if (counterImageReceived < videoData.VBoxArray.length)
            {
                videoData.VBoxArray[counterImageReceived].setVisible(true);
                videoData.CheckBoxArray[counterImageReceived].setSelected(true);
                counterImageReceived++;
            }
            
            // Asks observers for a larger window to fit the grid; no notification is sent when the
            // size is already set.
            this.setWinWidth(1250);
            this.setWinHeight(980);
        });
    }
    
    /**
     * Lays out the grid cells three rows by two columns inside a scroll pane added as the right
     * part of the split pane.
     */
    private void drawImageReceivedContainer()
    {
        GridPane gridPane = new GridPane();
        gridPane.setStyle("-fx-background-color: #FFFFFF;\n" + "-fx-alignment: CENTER;\n");  
        Insets insets = new Insets(-6,0,0,0);
        gridPane.setPadding(insets);
        
        // Cell index j * 2 + i fills each row left to right; for example index 3 goes to column 1,
        // row 1.
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 2; i++)
                gridPane.add(videoData.VBoxArray[j * 2 + i], i, j);
        
        rightMainBoarderPaneScrollPane = new ScrollPane();
        rightMainBoarderPaneScrollPane.setStyle("-fx-background-color: #FFFFFF;" + "-fx-alignment: CENTER;\n");      
        rightMainBoarderPaneScrollPane.setContent(gridPane);
        rightMainBoarderPaneScrollPane.setFitToHeight(true);
        rightMainBoarderPaneScrollPane.setFitToWidth(true);
        
        // The split pane changes are posted again to the JavaFX thread, even though addImageToGrid
        // already runs there.
        Platform.runLater(() -> 
        {
            mainBorderPane.setStyle("-fx-background-color: #FFFFFF;\n");
            splitPane.setStyle("-fx-background-color: #FFFFFF;" + "-fx-alignment: CENTER;\n");
            splitPane.getItems().add(rightMainBoarderPaneScrollPane);
            // Gives the preview side 35 percent of the split pane width.
            splitPane.setDividerPositions(0.35);
            
            this.setWinWidth(1250);
            this.setWinHeight(980);
        });
    }
    
    /**
     * Stops the timer, detaches the listener, sends the abort command and closes the port, pausing
     * longTime ms between steps; if videoActive is still true, which is the case on a timeout,
     * streaming is restarted.
     */
    private void stopAcquisition()
    {
        try
        {
            this.timer.shutdown();
            Thread.sleep(longTime);
            // Waits up to one timer period for a running grabFrame to finish.
            this.timer.awaitTermination(timerTick, TimeUnit.MILLISECONDS);
            Thread.sleep(longTime);
            System.out.println("TIMER CLOSED!");
            changeBrightContrast = false;
            // Detaching before sending abort keeps late data from reaching the parser.
            seriaPortUsed.removeDataListener();
            Thread.sleep(longTime);
            seriaPortUsed.writeBytes(HOST_CMD_ABORT_IMAGE_CAPTURE, HOST_CMD_ABORT_IMAGE_CAPTURE.length);
            Thread.sleep(longTime);
            System.out.println("ABORT SENT");
            seriaPortUsed.closePort();
            Thread.sleep(longTime);
            System.out.println("CLOSE SERIAL PORT!");
            this.busy = false;

            // Callers that want streaming to stay off clear videoActive first; the timeout paths
            // leave it set and reach this restart.
            if (videoActive)
            {
                Thread.sleep(longTime);
                // Cleared so that the startVideo call below takes its start branch.
                this.videoActive = false;
                // Start the video acquisition on the JavaFX thread, as it updates the controls
                Platform.runLater(() -> 
                {
                    try 
                    {
                        startVideo();
                    } 
                    catch (IOException ex) 
                    {
                        ex.printStackTrace();
                    }
                });
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception in StopAcquisition, error = " + e.toString());
        }
    }
    
    /**
     * Displays a preview image in the given view; full-resolution images go through addImageToGrid
     * instead.
     */
    private void updateImageView(ImageView view, Image image)
    {
        Utilities.onFXThread(view.imageProperty(), image);
    }

    /**
     * Appends one line to WelviVioLog.txt in the working directory, opening and closing the file
     * on each call; write errors are printed, not thrown.
     */
    private void UpdateLogFile(String dataToWrite)
    {
        try 
        {
            FileWriter writer = new FileWriter(logFile, true); 
            BufferedWriter bw = new BufferedWriter(writer); 
            PrintWriter logOut = new PrintWriter(bw);
            logOut.println(dataToWrite);
            logOut.close();
        } 
        catch (FileNotFoundException e) 
        {
            // Exception treatment
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            // Exception treatment
            e.printStackTrace();
        }
    }
}
