/*
 * Controller for the recording-options dialog, which edits either a Show or a single Airing.
 * setShow fills the keep count, the offsets and a channel list built from the Tablo's guide
 * channels. setAiring hides the show-only controls and fills just the offsets. handleOk builds a
 * JSON body with a schedule (offsets, plus channel_path for shows) and, for shows, a keep rule. It
 * copies the new values into the model object, sends the body with Functions.modifyShow, refreshes
 * the parent AiringController and closes. setStage, setParentController, setWindowType and one of
 * setShow or setAiring must all be called before OK is pressed.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.Airing;
import com.midanix.model.Channel;
import com.midanix.model.ComparatorChannel;
import com.midanix.model.Show;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsController {

    private static Logger logger = Logger.getLogger(MainApp.class);

    private Stage stage;
    private AiringController parentController;
    private Show show;
    private Airing airing;
    /**
     * These flags record which setter ran. handleOk checks airingB after showB, so if both ran,
     * the airing's path and offset source win.
     */
    private boolean showB = false;
    private boolean airingB = false;
    private List<Channel> channelList = new ArrayList<Channel>();
    /**
     * Passed back unchanged to the parent's getAirings when the dialog saves.
     */
    private String windowType = "";

    @FXML
    private AnchorPane anchor = new AnchorPane();
    @FXML
    private VBox labelVbox = new VBox();
    @FXML
    private VBox valueVbox = new VBox();
    @FXML
    private Label keepRecordingsLabel = new Label();
    @FXML
    private Label channelLabel = new Label();
    @FXML
    private TextField keepLastRecordings = new TextField();
    @FXML
    private ChoiceBox<String> channelSelection = new ChoiceBox<String>();
    @FXML
    private GridPane buttonGrid = new GridPane();
    @FXML
    private TextField offsetStart = new TextField();
    @FXML
    private TextField offsetEnd = new TextField();

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setParentController(AiringController controller) {
        this.parentController = controller;
    }

    public void setWindowType(String windowType) {
        this.windowType = windowType;
    }

    public void setShow(Show show) {
        this.showB = true;
        this.show = show;
        // A keep count of zero or less leaves the field blank.
        if (this.show.getKeepCount() > 0) {
            keepLastRecordings.setText(String.valueOf(show.getKeepCount()));
        }
        offsetStart.setText(String.valueOf(show.getOffsetStart()));
        offsetEnd.setText(String.valueOf(show.getOffsetEnd()));
        // "Any" goes in first, so it heads the list ahead of the sorted channels.
        channelSelection.getItems().add("Any");
        // load the channels
        Map<String, String> channelMap = new TreeMap<String, String>(new ComparatorChannel());
        String channelPath = show.getTabloRoot() + "/guide/channels";
        // The response is read as relative channel URLs that are each appended to the Tablo root.
        // A null response leaves only "Any" to choose.
        JSONArray channelPathList = Functions.getJsonArrayFromGet(channelPath);
        if (channelPathList != null) {
            for (Object channelURL : channelPathList) {
                channelList.add(Functions.getChannel(show.getTabloRoot() + channelURL));
            }
        }

        for (Channel channel : channelList) {
            if (!channelMap.containsKey(channel.getChannel())) {
                channelMap.put(channel.getChannel(), channel.getNetwork());
            }
        }
        for (String channelNumber : channelMap.keySet()) {
            // Display text is the number and network joined by a space. The selection below works
            // only when getChannelOptionsName matches one of these strings.
            channelSelection.getItems().add(channelNumber + " " + channelMap.get(channelNumber));
        }
        if (show.getChannelPath() == null || show.getChannelPath().isEmpty()) {
            channelSelection.getSelectionModel().select("Any");
        } else {
            // get the channel object
            for (Channel channel : channelList) {
                String relativeURL = channel.getUrl().substring(channel.getUrl().lastIndexOf(":") + 5);
                if (relativeURL.equals(show.getChannelPath())) {
                    channelSelection.getSelectionModel().select(channel.getChannelOptionsName());
                    break;
                }
            }
        }
    }

    public void setAiring(Airing airing) {
        this.airingB = true;
        this.airing = airing;
        // hide the show-specific options
        this.keepRecordingsLabel.setVisible(false);
        // Unmanaged nodes leave the layout as well as going invisible, so the VBox closes up
        // around them.
        this.keepRecordingsLabel.setManaged(false);
        this.keepLastRecordings.setVisible(false);
        this.keepLastRecordings.setManaged(false);
        this.channelLabel.setVisible(false);
        this.channelLabel.setManaged(false);
        this.channelSelection.setVisible(false);
        this.channelSelection.setManaged(false);
        this.offsetStart.setText(String.valueOf(airing.getOffsetStart()));
        this.offsetEnd.setText(String.valueOf(airing.getOffsetEnd()));
    }

    public void resize() {
        // Reads the VBox's current laid-out height, so this must run after the scene has been laid
        // out.
        stage.setMaxHeight(valueVbox.getHeight());
    }

    @FXML
    private void initialize() {
        // this will be populated when a show is set.
    }

    @FXML
    private void handleCancel() {
        stage.close();
    }

    @FXML
    private void handleOk() {
        String path = null;
        if (this.showB) {
            path = show.getPath();
        }
        if (this.airingB) {
            path = airing.getPath();
        }
        JSONObject root = new JSONObject();
        JSONObject schedule = new JSONObject();
        JSONObject offset = new JSONObject();
        JSONObject keep = new JSONObject();

        // Both fields must hold integers, because Integer.valueOf throws on blank or non-numeric
        // text. Zero and zero gives source "none", while -300 and 240 give "show" or "airing".
        if (Integer.valueOf(this.offsetStart.getText()) == 0 && Integer.valueOf(this.offsetEnd.getText()) == 0) {
            offset.put("source", "none");
        } else {
            if (this.showB) {
                offset.put("source", "show");
            }
            if (this.airingB) {
                offset.put("source", "airing");
            }
        }

        // Each offset is both written to the JSON and copied into the model, so the parent's
        // refresh shows the new value.
        offset.put("start", Integer.valueOf(this.offsetStart.getText()));
        if (this.showB) {
            show.setOffsetStart(Integer.valueOf(this.offsetStart.getText()));
        }
        if (this.airingB) {
            airing.setOffsetStart(Integer.valueOf(this.offsetStart.getText()));
        }
        offset.put("end", Integer.valueOf(this.offsetEnd.getText()));
        if (this.showB) {
            show.setOffsetEnd(Integer.valueOf(this.offsetEnd.getText()));
        }
        if (this.airingB) {
            airing.setOffsetEnd(Integer.valueOf(this.offsetEnd.getText()));
        }
        schedule.put("offsets", offset);

        if (this.showB) {
            String selectedChannel = channelSelection.getSelectionModel().getSelectedItem();
            if (selectedChannel != null && !selectedChannel.equals("Any")) {
                // There is no break, so if several channels share the chosen name the last match
                // wins. If none matches, channel_path is left out and the show keeps its old path.
                for (Channel channel : channelList) {
                    if (selectedChannel.equals(channel.getChannelOptionsName())) {
                        String relativePath = channel.getUrl().substring(channel.getUrl().lastIndexOf(":") + 5);
                        show.setChannelPath(relativePath);
                        schedule.put("channel_path", relativePath);
                    }
                }
            } else {
                // "Any" or no selection sends an empty path and clears the model's path to null,
                // which setShow reads back as "Any".
                schedule.put("channel_path", "");
                show.setChannelPath(null);
            }
            // Only a positive count sets the rule to "count". A blank or non-positive entry sends
            // rule "none" with an empty count and leaves the model's keep count unchanged.
            if (keepLastRecordings.getText() != null && !keepLastRecordings.getText().isEmpty()
                    && Integer.valueOf(keepLastRecordings.getText()) > 0) {
                keep.put("rule", "count");
                keep.put("count", Integer.valueOf(keepLastRecordings.getText()));
                show.setKeepCount(Integer.valueOf(keepLastRecordings.getText()));
            } else {
                keep.put("rule", "none");
                keep.put("count", "");
            }
            // The keep rule is sent only for shows, so an airing sends the schedule alone.
            root.put("keep", keep);
        }

        root.put("schedule", schedule);

        // path comes from whichever model was set. The parent reloads only after the change has
        // been sent.
        Functions.modifyShow(path, root.toString());
        parentController.getAirings(windowType, true, true);
        stage.close();
    }
}
