/*
 * Shows the TV shows known to one or more Tablo servers in a filterable, multi-select table and
 * lets the user blocklist or unblocklist them. showShows builds the show list: it reads cached
 * Show objects from the local object store, fetches from each server when a refresh is asked for
 * or needed, merges shows that share a key, tags premiering and new shows, and writes inserts,
 * updates and deletes back in one batch. getShows marks blocklisted shows, applies the checkbox,
 * tag and genre filters to fill the table, and restores or resets the sort. Most UI handlers just
 * re-run getShows with the current sort kept, and openShows must run after FXML initialization so
 * that alerts and dialogs have an owner stage.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.ComparatorTitle;
import com.midanix.model.Constants;
import com.midanix.model.NVPair;
import com.midanix.model.Show;
import com.midanix.model.TabloServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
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

public class ShowsController {
	private static Logger logger = Logger.getLogger(MainApp.class);
	@FXML
	private MenuItem addGenreToBlocklist = new MenuItem();
	@FXML
	private HBox hBox = new HBox();
	@FXML
	private CheckBox showScheduledCheck = new CheckBox();
	@FXML
	private CheckBox showBlocklistCheck = new CheckBox();
	@FXML
	private ChoiceBox<String> tagsFilter = new ChoiceBox<String>();
	@FXML
	private Text genreText = new Text();
	@FXML
	private ChoiceBox<String> genreFilter = new ChoiceBox<String>();
	@FXML
	private TableView<Show> showsTable = new TableView<Show>();
	@FXML
    private TableColumn<Show, String> showTitleColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showTypeColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> scheduledColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> blocklistColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showReleaseColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showGenreColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showRatingColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showQualityColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> showTagsColumn = new TableColumn<Show, String>();
	@FXML
    private TableColumn<Show, String> descriptionColumn = new TableColumn<Show, String>();
	
	/**
	 * Every show from the last showShows call, before filtering; the table holds only the filtered
	 * subset, and getFullList exposes this full list.
	 */
	private ObservableList<Show> fullList;
	/**
	 * Owner for alerts and the genre dialog; stays null until openShows is called.
	 */
	private Stage stage;
	/**
	 * Distinct genres seen across shows; cleared only on refresh, so between refreshes it keeps
	 * growing from earlier loads.
	 */
	private Set<String> genreSet = new HashSet<String>();
	/**
	 * Holds the loader from the last handleDialog call; handleShowDetails reads the dialog
	 * controller from it straight after that call, so the two must stay in that order.
	 */
	private FXMLLoader loader;
	/**
	 * Arms handleGenre: the first non-null genre event only sets this flag, and later events
	 * reload the table.
	 */
	private boolean genre = false;
	
	@FXML
	private void initialize() {
		// Each cell wraps a getter result in a new property, so a cell shows a snapshot and
		// changes to a Show appear only once its row is set again, for example by replaceShow or
		// getShows.
		showTitleColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputTitle()));
		showTypeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShowType()));
		scheduledColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().isScheduledS()));
		blocklistColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().isBlocklistedS()));
		showReleaseColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getRelease()));
		showGenreColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getGenre()));
		showRatingColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFilmRating()));
		showQualityColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getQualityRating()));
		showTagsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTags()));
		descriptionColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDescription()));
		
		showTitleColumn.setComparator(new ComparatorTitle());
		
		// Multiple selection lets the blocklist handlers act on many rows at once; the URL and
		// details handlers insist on exactly one.
		showsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// The genre column, its menu item and the genre filter stay only if at least one server
		// returns true for isVersion("2.2.26").
		boolean genreAvailable = false;
		for(TabloServer tabloServer : MainApp.serverMap.values()){
			if(tabloServer.isVersion("2.2.26")){
				genreAvailable = true;
			}
		}

		if(!genreAvailable){
			showsTable.getColumns().remove(showGenreColumn);
			// Requires the FXML to give the table a context menu.
			showsTable.getContextMenu().getItems().remove(addGenreToBlocklist);
			genreText.setVisible(false);
			// Unmanaged nodes take no layout space, so the hidden label and filter leave no gap in
			// the HBox.
			genreText.setManaged(false);
			genreFilter.setVisible(false);
			genreFilter.setManaged(false);
		}

		hBox.setAlignment(Pos.CENTER_LEFT);
		
		showsTable.setRowFactory(tableView -> {
			final TableRow<Show> row = new TableRow<>();
			// The hover listener fires when the pointer enters and leaves a row, but it builds the
			// thumbnail tooltip only on entering a non-empty row.
			row.hoverProperty().addListener(observable -> { 
				final Show show = row.getItem();
				if (show != null && row.isHover()) {
					String imageURL = show.getTabloRoot()+"/images/"+show.getThumbnailID();
					row.setTooltip(Functions.getTooltipImage(imageURL));
				}
			});
			return row;
		});
	}
	
	public void openShows(Stage stage) {
		this.stage = stage;
		getShows(false, false);
	}
	
	public void getShows(boolean refresh, boolean retainSort){
		// The sort columns are copied before the items are replaced, because the sort order is
		// cleared further down and rebuilt from this copy.
		ObservableList<TableColumn<Show, ?>> curSort = FXCollections.observableArrayList();
		
		if(retainSort){
			for(TableColumn<Show, ?> s : showsTable.getSortOrder()){
				curSort.add(s);
			}
		}

		// May hit every server and the database; see showShows.
		fullList = showShows(refresh);

		List<NVPair> blocklistList = Functions.getBlocklistList();

		showsTable.getItems().clear();
		
		// With no shows the table stays empty and the genre choices are left as they were, but the
		// columns are still resized.
		if(fullList != null && fullList.size() > 0){
			if(refresh)
				genreSet.clear();
    		
			for(Show show : fullList){

				// Genres are gathered on refresh, or while the genre choice box holds a single
				// item, as it does before its first fill.
				if(refresh || genreFilter.getItems().size() == 1){
					for(String genre : show.getGenreList()){
						if(!genreSet.contains(genre)){
							genreSet.add(genre);
						}
					}
				}

				NVPair blocklist = new NVPair("Show", show.getKey().toLowerCase());
				
				if(blocklistList.contains(blocklist)){
					// "N" marks a show blocked by name; a genre match below replaces it with "G"
					// because it is checked later.
					show.setBlocklisted("N");
				}
				
				for(String showGenre : show.getGenreList()){
					//Genre
					blocklist = new NVPair("Genre", showGenre.toLowerCase());
					if(blocklistList.contains(blocklist)){
						show.setBlocklisted("G");
					}
				}
				
				// A row is kept when (add or checked) and tags and genre all hold. For example,
				// with Scheduled ticked and Blocklist unticked, a show that is both scheduled and
				// blocklisted gets add false but checked true, so it is shown.
				boolean add = true;
				boolean checked = false;
				boolean tags = false;
				// This local variable hides the genre field of the same name.
				boolean genre = false;

				if(!showScheduledCheck.isSelected()){
					if(show.isScheduled()){
						add = false;
					}
				}

				if(!showBlocklistCheck.isSelected()){
					if(show.isBlocklisted()){
						add = false;
					}
				}
				
				if(showScheduledCheck.isSelected()){
					if(show.isScheduled()){
						checked = true;
					}
				}

				if(showBlocklistCheck.isSelected()){
					if(show.isBlocklisted()){
						checked = true;
					}
				}
				
				// No tag selection counts as "All"; any other value not listed below leaves tags
				// false and hides the show.
				if(tagsFilter.getValue() != null){
					switch(tagsFilter.getValue()){
					case "All":
						tags = true;
						break;
					// "New" also matches premiering shows.
					case "New":
						if(show.containsTag("New") || show.containsTag("Premiering")){
							tags = true;
						}
						break;
					case "Premiering":
						if(show.containsTag("Premiering")){
							tags = true;
						}
						break;
					}
				}else{
					tags = true;
				}

				if(genreFilter.getValue() == null || genreFilter.getValue().equals("All") || show.containsGenre(genreFilter.getValue())){
					genre = true;
				}

				if((add || checked) && tags && genre){
					showsTable.getItems().add(show);
				}
			}
			
			// Clearing before re-adding keeps a column from appearing twice in the sort order.
			showsTable.getSortOrder().clear();

			if(retainSort){
				for(TableColumn<Show, ?> t : curSort){
					showsTable.getSortOrder().add(t);
				}
			}else{
				showTitleColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
				showsTable.getSortOrder().add(showTitleColumn);
			}
			
			// Rebuilds the genre choices as "All" followed by the genres in alphabetical order,
			// then selects the previous choice again.
			if(refresh || genreFilter.getItems().size() == 1){

				List<String> genreList = new ArrayList<String>();
				for(String genre : genreSet)
					genreList.add(genre);
				Collections.sort(genreList);
				genreList.add(0, "All");

				String genreSelection = genreFilter.getValue();

				genreFilter.getItems().clear();
				genreFilter.getItems().addAll(genreList);
				
				if(genreSelection != null)
					genreFilter.getSelectionModel().select(genreSelection);
			}
		}
		// Resizes after filtering so the widths fit the rows now shown.
		Functions.resizeColumns(showsTable);
	}
	
	@FXML
    private void handleSelectAll() {
		showsTable.getSelectionModel().selectAll();
	}
	
	@FXML
    private void handleAddShowNameToBlocklist() {
		ObservableList<Show> selectedItems = showsTable.getSelectionModel().getSelectedItems();
    	
        for (Show show : selectedItems) {
        	// Each selected show is blocklisted by its key, then the table reloads with the same
        	// sort.
        	Functions.setBlocklistList("Show", show.getKey());
        }
        
        getShows(false, true);
    }
	
	@FXML
    private void handleAddGenreToBlocklist() {
		
		ObservableList<Show> selectedItems = showsTable.getSelectionModel().getSelectedItems();
        
        for (Show show : selectedItems) {
        	// A show with several genres opens the GenreList dialog so the user can pick. show()
        	// returns at once, so the reload below runs before any choice made there. Shows with
        	// one genre, or none, pass their whole genre list straight to the blocklist.
        	if(show.getGenreList().size() > 1){
        		// Create the dialog stage.
        		Stage genreStage = new Stage();
        		genreStage.setTitle("Genre List");
        		genreStage.initOwner(stage);
        		
        		FXMLLoader loader = new FXMLLoader();
        		loader.setLocation(MainApp.class.getResource("view/GenreList.fxml"));
        		AnchorPane page = null;
        		try {
        			page = (AnchorPane) loader.load();
        		} catch (IOException e) {
        			logger.error("Unable to load GenreList: " + e.getMessage());
        		}
        		
        		Scene scene = new Scene(page);
        		genreStage.setScene(scene);
        		
        		GenreController controller = loader.getController();
        		controller.setStage(genreStage);
        		controller.setList(show.getGenreList());
        		
        		genreStage.show();
        		
        	}else{
        		Functions.setBlocklistList("Genre", show.getGenreList());
        	}  	
        }
        
        getShows(false, true);
	}
	
	@FXML
    private void handleRemoveFromBlocklist() {
		ObservableList<Show> selectedItems = showsTable.getSelectionModel().getSelectedItems();
    	
        for (Show show : selectedItems) {

        		// Both the show's genres and its key are taken off the blocklist for each selected
        		// row.
        		Functions.removeFromBlocklist(show.getGenreList());
        		Functions.removeShowFromBlocklist(show.getKey());
        }
        
        getShows(false, true);
	}
	
	@FXML
    private void handleRefreshTable() {
        // Passing refresh true makes showShows fetch from every server again.
        getShows(true, true);
    }
	
	@FXML
    private void handleSchecuded() {
        getShows(false, true);
    }
	
	@FXML
    private void handleBlocklist() {
        getShows(false, true);
    }
	
	@FXML
    private void handleGenre() {
		// Does nothing while the choice box has no value; the first value only arms the flag.
		if(genreFilter.getValue() != null)
			if(genre)
				getShows(false, true);
			else
				genre = true;
    }
	
	@FXML
    private void handleTags() {
        getShows(false, true);
    }
	
	@FXML
    private void handleRefilterTable() {
        getShows(false, true);
    }
	
	@FXML
    private void handlShowURL() {
		final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        
        ObservableList<Show> selectedItems = showsTable.getSelectionModel().getSelectedItems();
        
        // Exactly one row is required; its path is copied to the system clipboard as plain text.
        if(selectedItems.size() == 1){
	        for (Show show : selectedItems) {
	        	content.putString(show.getPath());
	        	clipboard.setContent(content);
	        	break;
	        }
        }else{
        	openAlert(Alert.AlertType.WARNING, "Selection Problem", "Please select one and only one record for this option");
        }
	}
	
	@FXML
    private void handleShowDetails() {
		
		ObservableList<Show> selectedItems = showsTable.getSelectionModel().getSelectedItems();

        if(selectedItems.size() == 1){
	        for (Show show : selectedItems) {
	        	// handleDialog also sets the loader field that is read on the next line.
	        	Stage dialogStage = handleDialog(show.getTitle()+" Airings", "view/Airing.fxml");

	        	if(dialogStage != null){
	        		AiringController controller = loader.getController();
	        		controller.setShowsController(this);
	        		
	        		Collection<String> showPathList = show.getPathList();

	        		for(String path : showPathList){
	        			JSONObject json = Functions.getJsonFromGet(path);
	        			Show curShow = new Show(path.substring(0, path.lastIndexOf(":")+5), json);
	        			controller.addURL(curShow.getAiringURLList().get(0), curShow);
	        		}

	        		controller.getAirings("details", true, false);
	        		
	        		dialogStage.show();
	        	}else{
	        		break;
	        	}
	        	break;
	        }
        }else{
        	openAlert(Alert.AlertType.WARNING, "Selection Problem", "Please select one and only one record for this option");
        }
	}
	
	public void replaceShow(Show show){
		// The show must already be in the table items; otherwise indexOf gives -1 and set fails.
		int showIndex = showsTable.getItems().indexOf(show);
		showsTable.getItems().set(showIndex, show);
	}

	private ObservableList<Show> showShows(boolean refresh){
		ObservableList<Show> showList = FXCollections.observableArrayList();
		
		// Cleans the object cache before the stored objects are read.
		Functions.cleanObjectCache();
		
		//Force a refresh when no shows are cached
		boolean forceRefresh = true;
		
		List<String> retrievedList = new ArrayList<String>();
		
		List<String> typeList = new ArrayList<String>();
		typeList.add("Show");
		typeList.add("Airing");
		
		// Airing rows are loaded too, but only Show rows are used here.
		Map<String, List<String>> objectListMap = Functions.getObjectList(typeList);
		
		Map<String, Object> dbObjectMap = new HashMap<String, Object>();
		
		for(String type : objectListMap.keySet()){
			for(String object : objectListMap.get(type)){
				if(type.equals("Show")){
					Show show = (Show) Functions.deserializeObject(object);
					dbObjectMap.put(show.getPath(), show);
					if(forceRefresh)
						forceRefresh = false;
				}
			}
		}
		
		if(forceRefresh)
			refresh = true;
		
		if(Functions.refreshShows())
			refresh = true;

		Map<String, Show> showMap = new HashMap<String, Show>();
		List<String> sqlList = new ArrayList<String>();
		List<String> filterList = new ArrayList<String>();
		List<String> premieringList = new ArrayList<String>();
		List<String> newList = new ArrayList<String>();
		
		for(TabloServer tabloServer : MainApp.serverMap.values()){

			// The premiering and new lists are fetched from every server on each call, refresh or
			// not, and duplicate URLs are skipped.
			JSONArray premieringArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL()+"/guide/shows"+"?qualifier=premiering");
			
			for(Object url : premieringArray){
				if(!premieringList.contains(url.toString())){
					premieringList.add(url.toString());
				}
			}
			
			JSONArray newArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL()+"/guide/shows"+"?qualifier=new");
			
			for(Object url : newArray){
				if(!newList.contains(url.toString())){
					newList.add(url.toString());
				}
			}
			
			if(refresh){
				logger.info("Starting: "+tabloServer.getName()+" processing");
				logger.info("Starting Show retrieval");
				JSONArray showsArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL()+"/guide/shows");
				logger.debug("Shows on "+ tabloServer.getName() +": "+ showsArray.length());
				logger.info("Finished Show retrieval");
				
				// Show details for all listed URLs come from one batch request and are looked up
				// by URL below.
				JSONObject batchJSON = Functions.processBatch(tabloServer.getRootURL(), showsArray);
				
				for(Object url : showsArray){

					JSONObject showJSON = batchJSON.getJSONObject(url.toString());

					String path = tabloServer.getRootURL()+url;

					retrievedList.add(path);

					Show show;
					// The hash decides reuse: an unchanged cached show is reused, a changed one is
					// rebuilt and queued for update, and an uncached one is inserted with the app
					// version.
					String hash = Show.getHash(tabloServer, showJSON);

					if(dbObjectMap.containsKey(path)){
						if(!((Show)dbObjectMap.get(path)).getHash().equals(hash)){
							show = new Show(tabloServer, showJSON);
							sqlList.add("update object set value = '"+quoteLiteral(Functions.serializeObject(show))+"' where type = 'Show' and path = '"+quoteLiteral(show.getPath())+"'");
						}else{
							show = (Show)dbObjectMap.get(path);
						}
					}else{
						show = new Show(tabloServer, showJSON);
						sqlList.add("insert into object (type, path, value, version) values ('Show','"+quoteLiteral(show.getPath())+"','"+quoteLiteral(Functions.serializeObject(show))+"', '"+MainApp.ver+"')");
					}
					

					boolean process = false;
					
					if(filterList.size() != 0){
						for(String filter : filterList){
							if(show.getTitle().equals(filter)){
								process = true;
								logger.debug("Process title: "+show.getTitle()+": "+show.getPath()+": "+showJSON);
							}
						}
					}else{
						process = true;
					}
					
					if(process){
						// Shows sharing a key, such as the same show on two servers, are merged
						// into the first one stored.
						if(showMap.containsKey(show.getKey())){
							if(filterList.size() > 0){
								logger.debug("Updating existing show '"+show.getTitle()+"' to Shows Map");
							}
							Show existing = showMap.get(show.getKey());
							existing.merge(show);
							showMap.put(show.getKey(), existing);
						}else{
							if(filterList.size() > 0){
								logger.debug("Adding show '"+show.getTitle()+"' to Show Map");
							}
							showMap.put(show.getKey(), show);
						}
					}
				}

				Functions.updateSetting("LastShowGet", Constants.tabloDateFormatter.format(new Date()));
				
				logger.info("Finished Show/Airing processing");
			}else{
				// Without a refresh, the cached shows are put into the map, and shows sharing a
				// key are merged.
				for(Object object : dbObjectMap.values()){
					if(object instanceof Show){
						Show show = ((Show)object);
						if(showMap.containsKey(show.getKey())){
							Show existing = showMap.get(show.getKey());
							existing.merge(show);
							showMap.put(show.getKey(), existing);
						}else{
							showMap.put(show.getKey(), show);
						}
					}
				}
			}
		}
		
		for(Show show : showMap.values()){
			

			// Cutting at four characters past the last colon leaves the server-relative URL, for
			// example "/guide/shows/1", which is the form the guide lists use.
			if(premieringList.contains(show.getPath().substring(show.getPath().lastIndexOf(":")+5))){
				show.addTag("Premiering");	
			}
			if(newList.contains(show.getPath().substring(show.getPath().lastIndexOf(":")+5))){
				show.addTag("New");		
			}
			showList.add(show);
		}
		
		// After a refresh, cached rows whose paths no server returned are queued for deletion.
		if(refresh){
			for(String path : dbObjectMap.keySet()){
				if(!retrievedList.contains(path)){
					sqlList.add("delete from object where type = 'Show' and path = '"+quoteLiteral(path)+"'");
				}
			}
		}
		
		if(sqlList.size() > 0){
			logger.info("Starting Show DB Updates");
			Functions.insertUpdateList(sqlList);
		}

		return showList;
	}
	
	private static String quoteLiteral(String value){
		// Doubles single quotes so the value stays one SQL string literal, for example "it's"
		// becomes "it''s"; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns null after logging if the FXML fails to load; the stage gets no owner.
	 */
	private Stage handleDialog(String title, String resource){
		// Load the dialog from the given fxml resource.
		loader = new FXMLLoader();
		loader.setLocation(MainApp.class.getResource(resource));
		AnchorPane page = null;
		try {
			page = (AnchorPane) loader.load();
		} catch (IOException e) {
			logger.error("IOException loading fxml: "+e.getMessage());
			e.printStackTrace();
			return null;
		}
		Stage dialogStage = new Stage();
		dialogStage.setTitle(title);
		Scene scene = new Scene(page);
		dialogStage.setScene(scene);
		
		return dialogStage;
	}
		
	/**
	 * Blocks until the alert is closed; a null title keeps the default title.
	 */
	private void openAlert(Alert.AlertType type, String title, String message){
		Alert alert = new Alert(type);
		alert.initOwner(stage);
		if(title != null)
			alert.setTitle(title);
		alert.setContentText(message);
		alert.showAndWait();
	}
	
	@FXML
    private void handleSaveToCSV() {

		// Exports only the rows now shown, in table order. Every field is wrapped in double
		// quotes, and quotes inside the title and description are doubled, so He said "hi" becomes
		// He said ""hi"".
		if(showsTable != null && showsTable.getItems().size() > 0){
			StringBuffer sb = new StringBuffer();

			sb.append("\"Title\",\"Type\",\"Scheduled\",\"Blocklist\",\"Genre\",\"Rating\",\"Quality\",\"Tags\",\"Description\"" + System.lineSeparator());
			
			for(Show show : showsTable.getItems()){
				sb.append("\""+show.getTitle().replaceAll("\"", "\\\"\""));
				sb.append("\",\""+show.getShowType());
				sb.append("\",\""+show.isScheduledS());
				sb.append("\",\""+show.isBlocklistedS());
				sb.append("\",\""+show.getGenre());
				sb.append("\",\""+show.getFilmRating());
				sb.append("\",\""+show.getQualityRating());
				sb.append("\",\""+show.getTags());
				sb.append("\",\""+show.getDescription().replaceAll("\"", "\\\"\"")+"\""+System.lineSeparator());
			}
			
			Functions.saveTable(sb);
			
		}else{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			String content = "Please have results in the table first";
			alert.setContentText(content);
			alert.showAndWait();
		}
    }
	
	/**
	 * Returns null until getShows has run.
	 */
	public ObservableList <Show> getFullList(){
		return fullList;
	}
}
