package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.Airing;
import com.midanix.model.ComparatorChannel;
import com.midanix.model.ComparatorDate;
import com.midanix.model.ComparatorTitle;
import com.midanix.model.Constants;
import com.midanix.model.NVPair;
import com.midanix.model.Show;
import com.midanix.model.TabloServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for the airing table, used for the all-airings list, a single show's details and
 * conflict resolution; windowType selects which filters, controls and menu items apply.
 */
public class AiringController {

	@FXML
	private HBox hBox = new HBox();
	@FXML
	private CheckBox showScheduledCheck = new CheckBox();
	@FXML
	private CheckBox showBlocklistCheck = new CheckBox();
	@FXML
	private Text tagText = new Text();
	@FXML
	private ChoiceBox<String> tagsFilter = new ChoiceBox<String>();
	@FXML
	private Text tabloText = new Text();
	@FXML
	private ChoiceBox<String> tabloChoiceBox = new ChoiceBox<String>();
	@FXML
	private Text recOptionText = new Text();
	@FXML
	private ChoiceBox<String> recOptionChoiceBox = new ChoiceBox<String>();
	@FXML
	private RadioButton sortAlpha = new RadioButton();
	@FXML
	private RadioButton sortSchedule = new RadioButton();
	@FXML
	private Button refreshTable = new Button();
	@FXML
	private TableView<Airing> airingTable = new TableView<Airing>();
	@FXML
	private TableColumn<Airing,String> dateTimeColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> airingTitleColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> channelColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> showTypeColumn = new TableColumn<Airing,String>();
    @FXML
	private TableColumn<Airing,String> showReleaseColumn = new TableColumn<Airing,String>();
    @FXML
	private TableColumn<Airing,String> tagsColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> tabloColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> recStatusColumn = new TableColumn<Airing,String>();
	@FXML
	private TableColumn<Airing,String> descriptionColumn = new TableColumn<Airing,String>();
	@FXML
	private MenuItem recordAiringMenuItem = new MenuItem();
	@FXML
	private MenuItem dontRecordAiringMenuItem = new MenuItem();
	@FXML
	private MenuItem recordAllMenuItem = new MenuItem();
	@FXML
	private MenuItem recordNewMenuItem = new MenuItem();
	@FXML
	private MenuItem dontRecordShowMenuItem = new MenuItem();
	@FXML
	private MenuItem resolveConflictMenuItem = new MenuItem();
	@FXML
	private MenuItem airingOptionsMenuItem = new MenuItem();
	@FXML
	private MenuItem copyURLMenuItem = new MenuItem();
	
	/**
	 * Unfiltered airings from the last refresh; filterList builds the table contents from this
	 * list.
	 */
	private ObservableList<Airing> fullList = FXCollections.observableArrayList();
	ObservableList<Show> allShowsList = FXCollections.observableArrayList();
	/**
	 * Tags seen across all refreshes; never cleared, so tags from earlier refreshes stay in the
	 * filter list.
	 */
	Set<String> tagSet = new HashSet<String>();
	private String windowType;
	// Tablo
	private String curTabloSel;
	private String newTabloSel;
	// Recording Option
	private String curRecOptSel;
	private String newRecOptSel;
	boolean curTabloChanged = false;
	boolean curRecOptChanged = false;
	
	/**
	 * Maps each URL to fetch airings from to the Show it came from, or null when no Show is known.
	 */
	private Map<String,Show> retrieveURLMap = new HashMap<String,Show>();
	
	// Reference to the main application.
	private Stage stage;
	private Show show;
	/**
	 * Set by handleDialog and read right after it through getController, so handleDialog must run
	 * first.
	 */
	private FXMLLoader loader;
	private ShowsController showsController;
	private static Logger logger = Logger.getLogger(MainApp.class);
	/**
	 * The constructor. The constructor is called before the initialize() method.
	 */
	public AiringController() {
	}
	
	/**
	 * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		dateTimeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputTime()));
		airingTitleColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputTitle()));
		channelColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputChannel()));
		showReleaseColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOriginalAirDate()));
		showTypeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShowType()));
		tagsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTags()));
		tabloColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTabloName()));
		recStatusColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getRecStatus()));
		descriptionColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDescription()));
		// Control correct sorting when a string contains numbers
		channelColumn.setComparator(new ComparatorChannel());
		airingTitleColumn.setComparator(new ComparatorTitle());
		dateTimeColumn.setComparator(new ComparatorDate());
		// Only show the Tablo Column if we will have more than 1 Tablo
		if(MainApp.serverMap.size() < 2) {
			airingTable.getColumns().remove(tabloColumn);
		}
	}
	
	/**
	 * Is called by MainOverviewController with the stage that shows this window.
	 * 
	 * @param stage
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	/**
	 * Set the Shows controller to update when a show changes.
	 * 
	 * @param controller
	 */
	public void setShowsController(ShowsController controller) {
		this.showsController = controller;
	}
	
	/**
	 * Add a URL to those that will be used to build a list of airings to show to the user
	 * @param retrieveURL String value of URL to use when getting airings for the user. 
	 */
	public void addURL(String retrieveURL) {
		if(retrieveURL != null && !retrieveURL.isEmpty()) {
			// Leaves an existing entry alone, so a Show already stored for this URL is not
			// replaced by null.
			if(!retrieveURLMap.keySet().contains(retrieveURL)) {
		    	retrieveURLMap.put(retrieveURL, null);
			}
		}
	}
	
	/**
	 * Add a URL to those that will be used to build a list of airings to show to the user
	 * @param retrieveURL String value of URL to use when getting airings for the user. 
	 * @param show Show where the URL was retrieved from (null accepted)
	 */
	public void addURL(String retrieveURL, Show show) {
		if(retrieveURL != null && !retrieveURL.isEmpty()) {
			// Unlike addURL(String), this overwrites any Show already stored for the URL.
			retrieveURLMap.put(retrieveURL, show);
		}
	}
	
	/**
	 * Main calling method to populate the Airing list
	 * @param windowType String value of the window type, e.g. all, details or conflict.
	 * @param refresh Boolean if the user selected the Refresh button
	 * @param retainSort Retain the current sort order  
	 */
	public void getAirings(String windowType, boolean refresh, boolean retainSort) {
		this.windowType = windowType;
		// Copy the sort columns before the items are replaced so they can be restored at the end.
		ObservableList<TableColumn<Airing, ?>> curSort = FXCollections.observableArrayList();
		if(retainSort) {
			for(TableColumn<Airing, ?> s : airingTable.getSortOrder()) {
				curSort.add(s);
			}
		}
		ObservableList<Airing> outputList = retrieveAirings(refresh);
		// An empty or null result leaves the current rows, sort radio and check boxes as they
		// were.
		if(outputList != null && !outputList.isEmpty()) {
			airingTable.getItems().clear();
			airingTable.setItems(outputList);
			// Need to autosize the columns again
			Functions.resizeColumns(airingTable);
			if(windowType.equals("all")) {
				if(!retainSort) {
					sortAlpha.setSelected(true);
				}
			} else {
				if(!retainSort) {
					sortSchedule.setSelected(true);
				}
				// These are not relevant on Show Detail view
				showScheduledCheck.setVisible(false);
				showScheduledCheck.setManaged(false);
				showBlocklistCheck.setVisible(false);
				showBlocklistCheck.setManaged(false);
				refreshTable.setVisible(false);
				refreshTable.setManaged(false);
			}
		}
		boolean recOption = false;
		boolean multiTablo = false;
		// Show Detail
		if(windowType != null && windowType.equals("details") && retrieveURLMap != null) {
			String showType = "";
			// Stops at the first URL with no Show; showType keeps the type of the last Show read
			// before it.
			for(Show show : retrieveURLMap.values()) {
				if(show == null) {
					break;
				} else {
					showType = show.getShowType();
				}
			}
			if(showType != null && !showType.isEmpty()) {
				// Movies get no recording option or Tablo choice.
				if(!showType.equals("Movie")) {
					recOption = true;
					if(MainApp.serverMap.size() > 1) {
						multiTablo = true;
					}
					for(TabloServer tabloServer : MainApp.serverMap.values()) {
					    if(!tabloChoiceBox.getItems().contains(tabloServer.getName())) {
					    	tabloChoiceBox.getItems().add(tabloServer.getName());
					    }
					}
					// Select the first Tablo only when nothing is selected, so a user's choice
					// survives repeat calls.
					if(tabloChoiceBox.getSelectionModel().getSelectedItem() == null) {
						tabloChoiceBox.getSelectionModel().selectFirst();
					}
					// Kept so handleTabloSelection can tell whether the selection changed.
					curTabloSel = tabloChoiceBox.getSelectionModel().getSelectedItem();
				}
			}
		}
		tabloText.setVisible(multiTablo);
		tabloText.setManaged(multiTablo);
		tabloChoiceBox.setVisible(multiTablo);
		tabloChoiceBox.setManaged(multiTablo);
		recOptionText.setVisible(recOption);
		recOptionText.setManaged(recOption);
		recOptionChoiceBox.setVisible(recOption);
		recOptionChoiceBox.setManaged(recOption);
		// Restore the user's sort; otherwise apply the order picked by the sort radio buttons.
		if(retainSort) {
			airingTable.getSortOrder().clear();
		    for(TableColumn<Airing, ?> column : curSort) {
		    	airingTable.getSortOrder().add(column);
		    }
		} else {
			sortTable();
		}
	}
	
	/**
	 * Retrieve the list of airing specific to what's currently selected by the user
	 * @param refresh Retrieve the data from the Tablos if true
	 * @return List of Airings
	 */
	public ObservableList<Airing> retrieveAirings(boolean refresh) {
		// Only a refresh contacts the servers; otherwise the cached fullList is just filtered
		// again.
		if(refresh) {
			fullList.clear();
			for(TabloServer tabloServer : MainApp.serverMap.values()) {
				// A new array per server, because the batch request below goes to that server's
				// root URL.
				JSONArray airingArray = new JSONArray();
				for(String retrieveURL : this.retrieveURLMap.keySet()) {
					// The upcoming view returns groups whose "contents" arrays are flattened into
					// one list of airing paths.
					if(retrieveURL.equals("/views/guide/upcoming")) {
						logger.info("Starting: "+tabloServer.getName()+" upcoming airing list");
						JSONArray upcomingArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL()+retrieveURL);
						for(Object object : upcomingArray) {
							if (object instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) object;
								JSONArray contentsArray = jsonObject.getJSONArray("contents");
								for(Object obj : contentsArray) {
									airingArray.put(obj);
								}
							}
						}
					} else if(retrieveURL.equals("/guide/airings")) {
						logger.info("Starting "+tabloServer.getName()+" all airing list");
					    // Assigns instead of appending, so airingArray becomes the server's full
					    // airing list.
					    airingArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL()+retrieveURL);
					    logger.debug("Finished "+tabloServer.getName()+" all airing list ("+airingArray.length()+")");
					} else if(retrieveURL.contains(tabloServer.getRootURL())) {
						logger.info("Starting "+tabloServer.getName()+" airing list");
					    JSONArray showArray = Functions.getJsonArrayFromGet(retrieveURL);
					    if(showArray != null) {
						    for(Object obj : showArray) {
							    airingArray.put(obj);
						    }
					    } else {
					    	logger.info(tabloServer.getName()+" contains no airings: "+retrieveURL);
					    }
					}
				}
			    if(airingArray.length() > 0) {
			    	logger.debug("Retrieving Airing details");
			    	// One batch request fetches details for every path; the result is keyed by the
			    	// path string.
			    	JSONObject batchJSON = Functions.processBatch(tabloServer.getRootURL(), airingArray);
				    for(Object url : airingArray) {
						try {
							JSONObject airingJSON = batchJSON.getJSONObject(url.toString());
							Airing airing = new Airing(tabloServer, airingJSON);
							// Season 1, episode 1 is tagged "pilot" so it can be picked in the tag
							// filter.
							if(airing.getSeasonNumber() == 1 && airing.getEpisodeNumber() == 1) {
								airing.addTag("pilot");
							}
							for(String tag : airing.getTagList()) {
							    if(!tagSet.contains(tag)) {
							        tagSet.add(tag);
							    }
							}
							fullList.add(airing);
						} catch (Exception e) {
							logger.error("Error reading airing " + url + ": " + e.getMessage());
						}
					}
				    logger.debug("Finished Airing details");
			    }
			}
			// Sort the tag filtering list
			List<String> tagList = new ArrayList<String>();
			for(String tag : tagSet) {
				tagList.add(tag);
			}
			Collections.sort(tagList);
			// Remember the chosen tag so it can be selected again after the items are rebuilt,
			// with "All" always first.
			String selectedTag = tagsFilter.getSelectionModel().getSelectedItem();
			tagsFilter.getItems().clear();
			tagsFilter.getItems().add("All");
		    tagsFilter.getItems().addAll(tagList);
		    tagsFilter.getSelectionModel().select(selectedTag);
		    logger.info("Finished list");
		}
		return filterList(this.fullList, refresh);
	}
	
	/**
	 * Filter the Airing list based on various user selections
	 * @param list List of airings to filter
	 * @param refresh Called to refresh All Shows list
	 * @return Filtered list of Airings
	 */
	private ObservableList<Airing> filterList(List<Airing> list, boolean refresh) {
		logger.debug("Starting Airing Filtering");
		List<String> showPathList = new ArrayList<String>();
		// Only applies to All Shows View
		if(windowType.equals("all")) {
			List<NVPair> blocklistList = Functions.getBlocklistList();
			// The show list is loaded once through a separate ShowsController and reused after
			// that.
			if(allShowsList == null || allShowsList.isEmpty()) {
				ShowsController sc = new ShowsController();
				if(refresh) {
				    sc.getShows(true, false);
				} else {
					sc.getShows(false, false);
				}
				allShowsList = sc.getFullList();
			}
			if(allShowsList != null && allShowsList.size() > 0) { 
				for(Show show : allShowsList) {
					NVPair blocklist=new NVPair("Show",show.getKey().toLowerCase());
				    if(blocklistList.contains(blocklist)) {
				    	show.setBlocklisted("N");
				    }
				    for(String showGenre : show.getGenreList()) {
				    	blocklist=new NVPair("Genre",showGenre.toLowerCase());
				    	// Genre blocklisting runs after show blocklisting, so "G" replaces "N"
				    	// when both match.
				    	if(blocklistList.contains(blocklist)) {
				    		show.setBlocklisted("G");
				    	}
				    }
				    boolean add = true;
				    boolean checked = false;
				    if(!showScheduledCheck.isSelected()) {
					    if(show.isScheduled()) {
						    add = false;
					    }
				    }
				    if(!showBlocklistCheck.isSelected()) {
					    if(show.isBlocklisted()) {
					        add = false;
					    }
				    }
				    if(showScheduledCheck.isSelected()) {
					    if(show.isScheduled()) {
						    checked = true;
					    }
				    }
				    if(showBlocklistCheck.isSelected()) {
					    if(show.isBlocklisted()) {
					        checked = true;
					    }
				    }
				    // A ticked box brings back shows it covers even when the other filter excluded
				    // them; e.g. a scheduled, blocklisted show is listed when "scheduled" is
				    // ticked and "blocklist" is not.
				    if(add || checked) {
				    	for(String showPath : show.getPathList()) {
				    		if(!showPathList.contains(showPath)) {
				    		    showPathList.add(showPath);
				    		}
				    	}
				    }
				}
			}
		}
		ObservableList<Airing> filteredList = FXCollections.observableArrayList();
		for(Airing airing:list) {
			// A null or "All" tag means no tag filter.
			if(tagsFilter.getValue() == null || tagsFilter.getValue().equals("All") || airing.containsTag(tagsFilter.getValue())) {
				// An empty showPathList means no show filter, so every airing with a matching tag
				// is kept.
				if(showPathList.isEmpty() || showPathList.contains(airing.getShowPath())) {
				    filteredList.add(airing);
				}
			}
		}
		logger.debug("Finished Airing Filtering");
		return filteredList;
	}
	
	/**
	 * Copy the URL for the selected row to the system clipboard
	 */
	@SuppressWarnings("static-access")
	@FXML
	private void handlAiringURL() {
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		final ClipboardContent content = new ClipboardContent();
		// Assumes a row is selected.
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		content.putString(airing.getPath());
		clipboard.setContent(content);
	}
	
	/**
	 * Select to record the selected Airing
	 */
	@FXML
	private void handlRecordThisAiring() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		// A non-null return from modifyShowAiringRecording is an error message; null means
		// success.
		handleModifyError(Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing"));
		// Reload the changed airing and its show so the table and Shows view reflect the new
		// state.
		handleUpdateShow("Airing", airing.getPath(), airing.getShowPath());
	}
	
	/**
	 * Select to not record the selected Airing
	 */
	@FXML
	private void handlDontRecordThisAiring() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		handleModifyError(Functions.modifyShowAiringRecording(airing.getPath(), "false", "Airing"));
		handleUpdateShow("Airing", airing.getPath(), airing.getShowPath());
	}
	
	/**
	 * Select to record new airing(s) of the show associated with the selected Airing
	 */
	@FXML
	private void handlRecordNew() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		handleModifyError(Functions.modifyShowAiringRecording(airing.getShowPath(), "new", "Show"));
		handleUpdateShow("Show", airing.getShowPath(), null);
	}
	
	/**
	 * Select to record all airings of the show associated with the selected Airing
	 */
	@FXML
	private void handlRecordAll() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		handleModifyError(Functions.modifyShowAiringRecording(airing.getShowPath(), "all", "Show"));
		handleUpdateShow("Show", airing.getShowPath(), null);
	}
	
	/**
	 * Select to not record the show associated with the selected Airing
	 */
	@FXML
	private void handlDontRecordThisShow() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		handleModifyError(Functions.modifyShowAiringRecording(airing.getShowPath(), "none", "Show"));
		handleUpdateShow("Show", airing.getShowPath(), null);
	}
	
	/**
	 * Let the user know an error occurred
	 * @param output String value of the error message to display
	 */
	private void handleModifyError(String output) {
		// Null means no error, so nothing is shown.
		if(output != null) {
			logger.error(output);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
	        alert.setTitle("Error");
	        alert.setContentText(output);
	        alert.showAndWait();
		}
	}
	
	/**
	 * Refilter the table based on existing filter selections
	 */
	@FXML
	private void handleRefilterTable() {
		getAirings(this.windowType, false, true);
	}
	
	/**
	 * User changed the Tablo selection
	 */
	@FXML
	private void handleTabloSelection() {
		newTabloSel = tabloChoiceBox.getSelectionModel().getSelectedItem();
		if(curTabloSel != null) {
		    // Both values come from the choice box's own items, so the same item compares equal
		    // here.
		    if(newTabloSel != curTabloSel) {
		    	curTabloChanged = true;
		    	curTabloSel = newTabloSel;
		    }
		}
		for(TabloServer tabloServer : MainApp.serverMap.values()) {
			if(tabloServer.getName().equals(newTabloSel)) {
			    // Uses the first URL under the chosen server's root URL and takes its Show as the
			    // current show.
			    for(String url : retrieveURLMap.keySet()) {
			    	if(!url.contains(tabloServer.getRootURL())) {
			    		continue;
			    	} else {
			    		show = retrieveURLMap.get(url);
			    	}
			    	String recOption = show.getScheduleRule();
			    	// Any rule other than "new" or "all" shows as "None".
			    	switch(recOption) {
			    	case "new":
			    		recOptionChoiceBox.getSelectionModel().select("New");
			    		break;
			    	case "all":
			    		recOptionChoiceBox.getSelectionModel().select("All");
			    		break;
			    	default:
			    		recOptionChoiceBox.getSelectionModel().select("None");
			    	}
			    	// Stored so the selection change made above is not treated as a user edit.
			    	curRecOptSel = recOptionChoiceBox.getSelectionModel().getSelectedItem();
			    	curTabloChanged = false;
			    	break;
			    }
			}
		}
	}
	
	/**
	 * User changed the Recording Option selection
	 */
	@FXML
	private void handleRecOptionSelection() {
		newRecOptSel = recOptionChoiceBox.getSelectionModel().getSelectedItem();
		// While curTabloChanged is set, a change is not treated as a user edit, so the option
		// loaded for a newly chosen Tablo is not written back.
		if(!curTabloChanged) {
			if(curRecOptSel != null) {
				if(newRecOptSel != curRecOptSel) {
					curRecOptChanged = true;
					curRecOptSel = newRecOptSel;
				}
			}
		}
		// Now make the change, if applicable
		if(curRecOptChanged) {
			logger.debug("Modifying existing "+show.getPath()+" with "+curRecOptSel);
			// The choice labels lowercased ("New", "All", "None") are the rule values sent to the
			// server.
			handleModifyError(Functions.modifyShowAiringRecording(show.getPath(), curRecOptSel.toLowerCase(), "Show"));
			handleUpdateShow("Show", show.getPath(), null);
		}
		// Both flags are reset on every call, and handleTabloSelection clears curTabloChanged once
		// the option is loaded, so a Tablo change suppresses only the option change it makes.
		curTabloChanged = false;
		curRecOptChanged = false;
	}
	
	/**
	 * Opens the options dialog for the current show and waits until it is closed.
	 */
	@FXML
	private void handleSeriesOptionSelection() {
		if(show != null) {
			Stage dialogStage = handleDialog(show.getTitle()+" Options", "view/Options.fxml");
			if(dialogStage != null ) {
			    // Pass the show to the options controller
			    OptionsController controller = loader.getController();
			    controller.setStage(dialogStage);
			    controller.setParentController(this);
			    controller.setWindowType(windowType);
			    controller.setShow(show);
			    dialogStage.showAndWait();
			}
		}
	}
	
	/**
	 * Called when the Airing Options menu is selected  
	 */
	@FXML
	private void handleAiringOptionSelection() {
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		Stage dialogStage = handleDialog(airing.getTitle()+" Options", "view/Options.fxml");
		if(dialogStage != null ) {
		    // Pass the airing to the options controller
		    OptionsController controller = loader.getController();
		    controller.setStage(dialogStage);
		    controller.setParentController(this);
		    controller.setWindowType(windowType);
		    controller.setAiring(airing);
		    // Non-blocking, unlike the series options dialog; resize runs after the stage is
		    // shown.
		    dialogStage.show();
		    controller.resize();
		}
	}
	
	/**
	 * Right-mouse click on the UI
	 */
	@FXML
    private void handleRightClick() {
		// Remove every item first, then add back only those that fit the selected row, in a fixed
		// order and without duplicates.
		airingTable.getContextMenu().getItems().remove(recordAiringMenuItem);
		airingTable.getContextMenu().getItems().remove(dontRecordAiringMenuItem);
		airingTable.getContextMenu().getItems().remove(recordAllMenuItem);
		airingTable.getContextMenu().getItems().remove(recordNewMenuItem);
		airingTable.getContextMenu().getItems().remove(dontRecordShowMenuItem);
		airingTable.getContextMenu().getItems().remove(resolveConflictMenuItem);
		airingTable.getContextMenu().getItems().remove(airingOptionsMenuItem);
		airingTable.getContextMenu().getItems().remove(copyURLMenuItem);
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		// With no row selected, no item applies.
		if(airing == null) {
			return;
		}
		if(airing.getRecStatus().equals("Scheduled") || (airing.getRecStatus().equals("Conflict"))) {
			airingTable.getContextMenu().getItems().add(this.dontRecordAiringMenuItem);
			if(airing.getRecStatus().equals("Conflict")) {
				// Not offered inside the conflict window itself.
				if(!windowType.equals("conflict")) {
				    airingTable.getContextMenu().getItems().add(this.resolveConflictMenuItem);
				}
			}
			airingTable.getContextMenu().getItems().add(this.airingOptionsMenuItem);
		} else {
		    airingTable.getContextMenu().getItems().add(this.recordAiringMenuItem);
		}
		// Not relevant for Show Detail, Conflict or Movies
		if(!(windowType.equals("details") 
	    	|| (windowType.equals("conflict") 
			|| airing.getShowType().equals("Movie")))) {
		    airingTable.getContextMenu().getItems().add(this.recordAllMenuItem);
		    // "Record new" is left out when the airing was skipped as "not_new".
		    if(!airing.getSkipReason().equals("not_new")) {
			    airingTable.getContextMenu().getItems().add(this.recordNewMenuItem);
		    }
		    if(airing.getStateQualifier().equals("show")) {
		        airingTable.getContextMenu().getItems().add(this.dontRecordShowMenuItem);
		    }
		}
		airingTable.getContextMenu().getItems().add(this.copyURLMenuItem);
	}
	
	/**
	 * Sort the table according to the user's preference
	 */
	@FXML
	private void sortTable() {
		// Sort keys in priority order: title, time, Tablo for alphabetical; time, channel, Tablo
		// for schedule.
		airingTable.getSortOrder().clear();
		if(sortAlpha.isSelected()) {
			airingTitleColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(airingTitleColumn);
			dateTimeColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(dateTimeColumn);
			tabloColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(tabloColumn);
		} else {
			dateTimeColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(dateTimeColumn);
			channelColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(channelColumn);
			tabloColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
			airingTable.getSortOrder().add(tabloColumn);
		}
	}
	
	/**
	 * Opens a conflict window listing the airings on the same Tablo that start while the selected
	 * airing runs.
	 */
	@FXML
	private void handleResolveConflict() {
		List<Airing> airingList = new ArrayList<Airing>();
		logger.info("Starting resolve Conflict");
		Airing airing = airingTable.getSelectionModel().getSelectedItem();
		Date airingStart = airing.getShowStart();
		Date airingEnd = airing.getShowEnd();
		// Upcoming groups are keyed by date in this format; only the group for the start date is
		// read.
		String airingDateS = Constants.ymdDateFormatter.format(airingStart);
		JSONArray upcomingArray = Functions.getJsonArrayFromGet(airing.getTabloRoot()+"/views/guide/upcoming");
		for(Object object : upcomingArray) {
			if (object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) object;
				String key = Functions.getString(jsonObject, "key");
				if(key.equals(airingDateS)) {
					JSONArray airingArray = jsonObject.getJSONArray("contents");
					JSONObject airingJSON = Functions.processBatch(airing.getTabloRoot(), airingArray);
				    for(Object obj : airingArray) {
					    JSONObject curJSON = airingJSON.getJSONObject(obj.toString());
					    Airing curAiring = new Airing(airing.getTabloRoot(), curJSON);
					    // If Airing starts during the airing we're checking
					    if(curAiring.getShowStart().getTime() >= airingStart.getTime() 
					    	&& curAiring.getShowStart().getTime() < airingEnd.getTime()) {
					        airingList.add(curAiring);
					    }
				    }
				    break;
				}
			}
		}
		Stage dialogStage = handleDialog("Conflict Resolution", "view/Airing.fxml");
		AiringController controller = loader.getController();
		// Rows are added directly, without getAirings, and windowType is set to "conflict" to
		// limit the menu items.
		controller.airingTable.getItems().addAll(airingList);
		controller.fullList.addAll(airingList);
	    controller.windowType = "conflict";
	    dialogStage.showAndWait();
	}
	
	/**
	 * Show recording done here has changed and update the UI to reflect this change
	 * @param urlType type of URL that was changed: initially Airing or Show
	 * @param url URL that was changed
	 * @param showURL URL of the Show that was changed/updated (null for Show changes)
	 */
	private void handleUpdateShow(String urlType, String url, String showURL) {
		JSONObject json = Functions.getJsonFromGet(url);
		JSONObject showJSON = null;
		if(showURL != null) {
			showJSON = Functions.getJsonFromGet(showURL);
		}
		// The unfiltered list, so airings the filters hide are kept.
		List<Airing> curAiringList = fullList;
		ObservableList<Airing> newAiringList = FXCollections.observableArrayList();
		if(urlType.equals("Show")) {
			show = new Show(url.substring(0, url.lastIndexOf(":")+5),json, true);
			// Register the updated show under its first airing URL so handleTabloSelection finds
			// the new schedule rule.
			retrieveURLMap.put(show.getAiringURLList().get(0), show);
			// All rows of the changed show are replaced by its fresh airings; other rows are kept.
			newAiringList.addAll(show.getAiringMap().values());
			for(Airing curAiring : curAiringList) {
				if(!curAiring.getShowPath().equals(url)) {
					newAiringList.add(curAiring);
				}
			}
		} else if(urlType.equals("Airing")) {
			show = new Show(url.substring(0, showURL.lastIndexOf(":")+5),showJSON, true);
			Airing airing = new Airing(url.substring(0, url.lastIndexOf(":")+5),json);
			// Only the changed airing is replaced; other rows are kept.
			newAiringList.add(airing);
			for(Airing curAiring : curAiringList) {
				if(!curAiring.getPath().equals(url)) {
					newAiringList.add(curAiring);
				}
			}
		}
		// getAirings with refresh false filters this list again without contacting the servers.
		fullList = newAiringList;
		getAirings(this.windowType, false, true);
		if(showsController != null && show != null) {
	        showsController.replaceShow(show);
	    }
	}
	
	private Stage handleDialog(String title, String resource) {
		loader = new FXMLLoader();
        loader.setLocation(MainApp.class.getResource(resource));
        AnchorPane page = null;
		try {
			// A failed load leaves page null.
			page = (AnchorPane) loader.load();
		} catch (IOException e) {}
		// Create the dialog Stage.
	    Stage dialogStage = new Stage();
	    dialogStage.setTitle(title);
	    dialogStage.initOwner(stage);
	    Scene scene = new Scene(page);
	    dialogStage.setScene(scene);
	    return dialogStage;
	}
	
	/**
	 * User selected the Refresh button
	 */
	@FXML
	private void handleRefresh() {
		getAirings(this.windowType, true, true);
	}
	
	/**
	 * Save the content of the table to a CSV (comma separated value) file
	 */
	@FXML
	private void handleSaveToCSV() {
		if(airingTable != null && airingTable.getItems().size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("\"Date/Time\",\"Title\",\"Channel\",\"Type\",\"Tags\",\"Tablo\",\"Recording Status\",\"Description\""+System.lineSeparator());
			for(Airing airing : airingTable.getItems()) {
				sb.append("\""+airing.getOutputTime());
				// In the replacement string the backslash makes the first quote literal, so each
				// quote is doubled, e.g. Say "Hi" becomes Say ""Hi"".
				sb.append("\",\""+airing.getOutputTitle().replaceAll("\"", "\\\"\""));
				sb.append("\",\""+airing.getOutputChannel());
				sb.append("\",\""+airing.getShowType());
				sb.append("\",\""+airing.getTags());
				sb.append("\",\""+airing.getTabloName());
				sb.append("\",\""+airing.getRecStatus());
				sb.append("\",\""+airing.getDescription().replaceAll("\"", "\\\"\"")+"\""+System.lineSeparator());
			}
			Functions.saveTable(sb);
		} else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
        	String content="Please have results in the table first";
        	alert.setContentText(content);
        	alert.showAndWait();
		}
	}
}
