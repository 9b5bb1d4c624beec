package com.midanix.model;

import com.midanix.MainApp;
import com.midanix.view.MainOverviewController;
import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.DataType;
import com.zaldetra.arsys.api.SQLResult;
import com.zaldetra.arsys.api.ServerInfoMap;
import com.zaldetra.arsys.api.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.log4j.Logger;

/**
 * Responsible for doing the commands against the database or server to get
 * required details
 */
public class DBCommands extends Task<Void> {
    // Attributes
    private static Logger logger = Logger.getLogger(MainApp.class);
    /**
     * formName and formID are only set by the form-detail constructor. The connect constructor
     * leaves them at "" and 0.
     */
    private String formName = "";
    private int formID = 0;
    private MainOverviewController controller;
    private ARServerUser conn;
    /**
     * getCounts sets at most one of these two flags once the database type is known. Both false
     * means it has not run yet or the type was unrecognised.
     */
    private boolean oracle = false;
    private boolean sqlServer = false;
    /**
     * Chooses the branch in call(). True runs login and the full table scan; false runs only the
     * date-range query for one form.
     */
    private boolean initialConnect;
    /**
     * Shared by getCounts and call(), and every query overwrites it. The field metadata loop
     * depends on it being reset to null before its first pass.
     */
    private SQLResult sqlResult;

    /**
     * Constructor used when connecting to the server for the first time
     * 
     * @param controller
     * @param serverName
     * @param userName
     * @param password
     * @param tcpPort
     */
    public DBCommands(MainOverviewController controller, String serverName, String userName, String password,
            String tcpPort) {

        // Set the message to indicate we're connecting
        updateMessage("Starting Connection Process");

        // A missing or empty port becomes "0" so parseInt below does not throw. Any other
        // non-numeric text still throws NumberFormatException from this constructor.
        if (tcpPort == null || tcpPort.isEmpty()) {
            tcpPort = "0";
        }

        // Set the connect flag
        initialConnect = true;

        // Assign the controller
        this.controller = controller;

        // Connect to the server
        conn = new ARServerUser(userName, password, null, serverName, Integer.parseInt(tcpPort));
        // Hands the connection to the controller so later form-detail tasks can be built with the
        // same ARServerUser. Login happens in call(), not here.
        controller.conn = conn;
    }

    /**
     * Constructor used when gathering details about a form
     * 
     * With initialConnect false, call() runs only the min/max query against T<formID>.
     * 
     * @param formName
     *            - the name of the form to get details about
     * @param formID
     *            - the id of the form to get details about
     */
    public DBCommands(MainOverviewController controller, ARServerUser conn, String formName, int formID) {

        // Set the connect flag
        initialConnect = false;

        // Set the controller
        this.controller = controller;

        // Set the conn
        this.conn = conn;

        // Set the form
        this.formName = formName;
        this.formID = formID;
    }

    /**
     * Method gets all the information required to display tables. This includes
     * forms, fields, counts, etc.
     * 
     * Returns null on a server error or an unrecognised database type. Otherwise it returns
     * one Form per listed form name that also has a schema id. The flags are cleared so a
     * second call on this instance does not keep the previous type.
     */
    public ObservableList<Form> getCounts() {
        // Reinitialise the DB types
        oracle = false;
        sqlServer = false;

        // Get required variables
        ObservableList<Form> recordList = FXCollections.observableArrayList();

        // Get the DB Type (server info id 1)
        int[] siArray = { 1 };
        ServerInfoMap siMap = null;
        try {
            siMap = conn.getServerInfo(siArray);
        } catch (ARException e) {
            logger.error("Unable to get ServerInfo: " + e.getMessage());
            // Callers get null rather than an exception.
            return null;
        }

        // Did we get a DBType?
        if (siMap == null || siMap.size() <= 0) {
            logger.error("Eror retrieving DB Type");
            System.exit(1);
        } else {
            // Get the DB Type
            String dbType = siMap.get(1).toString();

            // Determine what DB type it is and show an appropriate info log
            // message
            if (dbType.contains("SQL Server")) {
                sqlServer = true;
                logger.info("Connected to AR Server on SQL Server");
            } else if (dbType.contains("Oracle")) {
                oracle = true;
                logger.info("Connected to AR Server on Oracle");
            } else {
                logger.info("Connected to AR Server on Unknown DB Type: " + dbType);
                // The size queries below exist only for SQL Server and Oracle, so any other type
                // stops here with null.
                return null;
            }
        }

        // Get the Form List
        List<String> formNameList = null;
        try {
            logger.info("Retrieving list of Forms from the server");
            formNameList = conn.getListForm(0L, 1025);

            logger.info("List retrieved (" + formNameList.size() + " forms)");
        } catch (ARException e) {
            logger.error("Error retrieving a list of forms: " + e.getMessage());
            return null;
        }

        // For each form, determine how many rows and how much space they take
        // up. This uses SQL to run against the DB
        // Get all of the information about forms for their IDs
        logger.info("Getting Form Metadata");

        // A name can appear under more than one schema id. The map keeps the first id seen for
        // each name, and later ones are only kept in dupIDList.
        String selectSQL = "select distinct name, schemaid from arschema where schemaType = 1";
        String addendumSQL = "";
        // Creates a list of ID/Name pairs from the form list returned
        Map<String, Integer> formNameIDMap = new HashMap<String, Integer>();
        // Ids whose name was already taken; later passes exclude them as well
        List<Integer> dupIDList = new ArrayList<Integer>();

        // Setup the variables required for the execution loop
        int chunkStart = 0, chunkSize = 0, totalResults = 0;
        do {
            try {
                // Get all of the forms
                String totalSQL = selectSQL + addendumSQL;
                // A reply can hold fewer rows than getTotalNumberOfMatches. That is why the query
                // is repeated with already-seen ids excluded.
                SQLResult sqlResult = conn.getListSQL(totalSQL, 0, true);

                // Get the total number of matches. Only the first pass, which has no exclusions,
                // gives the total of all rows; later passes count only the rows not yet seen.
                if (totalResults == 0) {
                    totalResults = sqlResult.getTotalNumberOfMatches();
                }

                // Get the list of form names and ids
                List<List<Value>> contents = sqlResult.getContents();
                if (chunkSize == 0) {
                    chunkSize = contents.size();
                }

                // Set the chunk start for next time
                chunkStart = chunkStart + chunkSize;

                // Loop through the returned result set and process each record
                for (List<Value> valueList : contents) {
                    // Get the form details
                    String schemaName = valueList.get(0).toString();
                    int schemaID = valueList.get(1).getIntValue();

                    // Does the map already contain the form name?
                    if (!formNameIDMap.containsKey(schemaName)) {
                        // Add the name and id
                        formNameIDMap.put(schemaName, schemaID);
                    } else {
                        dupIDList.add(schemaID);
                    }
                }

                // If we didn't get the total number of matches, then there must
                // be a duplicate name problem in the server/database.
                // So we need to be able to add to the query to ensure we get
                // the next batch (that we can process)
                if ((formNameIDMap.size() + dupIDList.size()) < totalResults) {
                    // Build our 'not in' string of ids which will filter
                    // previously returned entries
                    StringBuffer sb = new StringBuffer();
                    // seenIDList holds every id seen so far, kept or duplicate, so each pass rebuilds
                    // the whole exclusion list rather than appending to it. Example: ids 10 and 11
                    // give " and schemaid not in ('10','11')".
                    Collection<Integer> seenIDList = new ArrayList<Integer>(formNameIDMap.values());
                    seenIDList.addAll(dupIDList);

                    // Iterate over the seen ids to add to the not in clause
                    for (Integer schemaID : seenIDList) {
                        // Every entry starts with a comma, and substring(1) below drops the first
                        // one.
                        sb.append(",'" + schemaID + "'");
                    }

                    // Add the notIn clause to the addendumSQL query
                    addendumSQL = " and schemaid not in (" + sb.toString().substring(1) + ")";
                }
            } catch (ARException e) {
                logger.error("ARException getting Form Metadata: " + e.getMessage());
                return null;
            }
        } while ((formNameIDMap.size() + dupIDList.size()) < totalResults);
        logger.info("Form Metadata Retrieved: " + formNameIDMap.size());

        // Get the field information
        logger.info("Getting Field Metadata");
        Map<Integer, List<Integer>> formFieldIDMap = new HashMap<Integer, List<Integer>>();

        // REPLACEME is a marker for the exclusion clause. On the first pass it becomes empty,
        // leaving "... < 4 order by".
        String query = "select distinct a.schemaid, f.fieldID from arschema a "
                + "inner join field f on a.schemaid = f.schemaId "
                + "inner join field_attach fa on a.schemaId = fa.schemaId and f.fieldId = fa.fieldId "
                + "where f.fOption < 4 REPLACEMEorder by a.schemaid, f.fieldID";
        // With the field null, the first pass runs the query without exclusions.
        sqlResult = null;
        List<List<Value>> resultValueList = null;
        // Runs until a pass returns no rows, so the final query always comes back empty.
        do {
            try {
                String replacement;
                boolean first = true;
                // Later passes exclude every (schemaid, fieldID) pair already collected. Example:
                // {10:[1,2], 11:[5]} gives "AND NOT ((a.schemaid=10 AND (f.fieldID=1 OR
                // f.fieldID=2)) OR (a.schemaid=11 AND (f.fieldID=5)))".
                if (this.sqlResult != null) {
                    replacement = "AND NOT (";
                    for (int schemaID : formFieldIDMap.keySet()) {
                        boolean firstField = true;
                        if (first) {
                            replacement = replacement + "(a.schemaid=" + schemaID;
                            first = false;
                        } else {
                            replacement = replacement + " OR (a.schemaid=" + schemaID;
                        }
                        List<Integer> fieldIDList = formFieldIDMap.get(schemaID);
                        for (int fieldID : fieldIDList) {
                            if (firstField) {
                                replacement = replacement + " AND (f.fieldID=" + fieldID;
                                firstField = false;
                            } else {
                                replacement = replacement + " OR f.fieldID=" + fieldID;
                            }
                        }
                        replacement = replacement + "))";
                    }
                    replacement = replacement + ")";

                    // replaceAll reads its replacement as a template. The clause holds only
                    // letters, digits, spaces, parentheses and '=', so it is inserted as written.
                    String execQuery = query.replaceAll("REPLACEME", replacement);

                    logger.debug("SQL: " + execQuery);

                    this.sqlResult = conn.getListSQL(execQuery, 0, true);
                } else {
                    String execQuery = query.replaceAll("REPLACEME", "");

                    logger.debug("SQL: " + execQuery);

                    this.sqlResult = conn.getListSQL(execQuery, 0, true);
                }
            } catch (ARException e) {
                logger.error("ARException getting Field Metadata: " + e.getMessage());
                return null;
            }

            // Get the value list for looping
            if (this.sqlResult != null) {
                resultValueList = this.sqlResult.getContents();
                // Rows are grouped by schema id. A field id already in that schema's list is not
                // added again.
                for (List<Value> rowResults : resultValueList) {
                    // Get the field details
                    int schemaID = rowResults.get(0).getIntValue();
                    int fieldID = rowResults.get(1).getIntValue();

                    // Get the list from the map
                    List<Integer> fieldIDList = formFieldIDMap.get(schemaID);
                    if (fieldIDList == null) {
                        fieldIDList = new ArrayList<Integer>();
                    }

                    // Ensure we don't have duplicates of data
                    if (!fieldIDList.contains(fieldID)) {
                        // Store the field id against the schema id
                        fieldIDList.add(fieldID);
                    }

                    // Put the list in the map
                    formFieldIDMap.put(schemaID, fieldIDList);
                }
            }
        } while (resultValueList.size() > 0);
        logger.info("Field Metadata Retrieved");

        logger.info("Getting table counts");
        // Map of information to be added to Form information AFTER iterating
        // through form list.
        Map<String, Row> rowMap = new HashMap<String, Row>();

        // Get the table data and put it in the map
        // We'll add this data to the form details later
        // Default the blockSize (in case it doesn't get set)
        int blockSize = 8;

        // blockSize is in KB per page or block. The default of 8 applies to SQL Server, and to
        // Oracle when the lookup yields nothing parseable.
        if (sqlServer) {
            // Prep the query to get the SQL Server information
            query = "SELECT t.name, SUM(row_count), SUM(reserved_page_count) "
                    + "FROM sys.dm_db_partition_stats s " + "\tINNER JOIN sys.tables t ON t.object_id = s.object_id "
                    + "WHERE s.index_id < 2" + "\t    AND (s.row_count > 0 OR s.reserved_page_count > 0) "
                    + "\tAND (t.NAME LIKE 'T%' OR t.NAME LIKE 'S%' OR t.NAME LIKE 'H%' OR t.NAME LIKE 'B%') REPLACEME "
                    + "GROUP BY t.NAME";
        } else if (oracle) {
            // Get the details for the query below
            logger.debug("Getting Oracle blocks");
            // Only the first row's value is used; for example, 8192 bytes per block gives
            // blockSize 8. A fractional or non-numeric value fails parseInt and keeps the default.
            query = "select distinct bytes/blocks from user_segments";
            try {
                // Execute the query
                this.sqlResult = conn.getListSQL(query, 0, false);
                resultValueList = this.sqlResult.getContents();

                // Ensure we didn't get an empty list
                if (resultValueList != null && resultValueList.size() > 0) {
                    // Get the list always contains one option from list
                    List<Value> blockValueList = resultValueList.get(0);
                    if (blockValueList != null && blockValueList.size() > 0) {
                        Value blockValue = blockValueList.get(0);
                        if ((blockValue != null) && (blockValue.getDataType() != DataType.NULL)) {
                            try {
                                // Set the block size (the value is shown in
                                // bytes but BMC shows it as KB)
                                blockSize = Integer.parseInt(blockValue.toString().trim()) / 1024;
                                logger.debug("Oracle Block size: " + blockSize);
                            } catch (NumberFormatException e) {
                                logger.error("Error converting '" + blockValue.toString()
                                        + "' to Integer, using default Block Size");
                            }
                        }
                    }
                }
            } catch (ARException e) {
                logger.error("ARException getting DB Block Size: " + e.getMessage());
                return null;
            }

            // If a lookup fails or returns no rows, its value stays null and that filter is left
            // off the query. When there are several rows, the last one wins.
            String owner = null;
            String tablespace = null;
            // Get the owner and tablespace name needed for the query below
            try {
                // Get the owner information
                sqlResult = conn.getListSQL("select sys_context('userenv','current_schema') from dual", 0, false);
                resultValueList = sqlResult.getContents();
                for (List<Value> resultRowValues : resultValueList) {
                    if (resultRowValues.size() > 0) {
                        owner = resultRowValues.get(0).toString().trim();
                    }
                }

                // Get the table space information
                sqlResult = conn.getListSQL("select default_tablespace from user_users", 0, false);
                resultValueList = sqlResult.getContents();
                for (List<Value> resultRowValues : resultValueList) {
                    if (resultRowValues.size() > 0) {
                        tablespace = resultRowValues.get(0).toString().trim();
                    }
                }
            } catch (ARException e) {
                // A failure here is not fatal. The query then runs without the owner or tablespace
                // filter.
                e.printStackTrace();
            }

            // Both database branches return name, row count and page or block count in that order,
            // and the result loop reads them by position.
            query = "SELECT table_name, num_rows, blocks FROM all_tables "
                    + "WHERE (table_name LIKE 'T%' OR table_name LIKE 'S%' OR table_name LIKE 'H%' OR table_name LIKE 'B%') "
                    + "AND (num_rows > 0 OR blocks > 0)";
            if (owner != null) {
                query += " AND OWNER = '" + owner + "'";
            }
            if (tablespace != null) {
                query += " AND TABLESPACE_NAME = '" + tablespace + "'";
            }

            // Add a replaceme to insert any required 'not in' statements
            query = query + " REPLACEME";
        }

        // Get the count/size details by executing a query against the database
        // This section of code does the following:
        // 1. checks if the rowMap is 0 (which indicates it's the first pass
        // through the loop
        // 1.1. If it is, we start executing our query. The resultSet is then
        // iterated over and the rowMap is populated with
        // name/ID and related information
        // 1.2. If it isn't, we get a distinct list of all the table names
        // returned from the database. We then construct a NOT IN clause with
        // the tables we've already run details against. This is done to ensure
        // we don't get duplicate results.
        // 2. The query is executed and each return row is processed and
        // information added to the rowMap.
        // 3. The loop determines if anything was returned. If nothing was
        // returned, it means there's nothing more to run, so the loop ends
        do {
            // Ends on the first pass that returns no rows. Each later pass excludes every table
            // name already in rowMap.
            String executeQuery = "";
            try {
                logger.debug("rowMap Size: " + rowMap.size());

                // Does the row map already contain values?
                if (rowMap.size() != 0) {
                    // We'll use this to store our lists
                    List<String> tableNameList = new ArrayList<String>();

                    // Get the keys from the rowMap
                    StringBuffer sb = new StringBuffer();
                    Set<String> keys = rowMap.keySet();
                    String row;
                    boolean firstRow = true;
                    int count = 0;

                    // Prep the tablename variable
                    String tableName = "";

                    // Iterate over the keys to build the list used in the
                    // NOT IN clause
                    // We have a hard limit of 1000 entries in a list for SQL
                    // in Oracle. So we'll need to segment the list if it's
                    // over 1000
                    for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
                        // Get the row name
                        row = iterator.next();

                        // Names are grouped 1000 per list. The first name sets count to 1, the
                        // next 998 bring it to 999, and the next one is appended before the list
                        // closes. Example: 2,500 keys give lists of 1000, 1000 and 500, each
                        // emitted as its own NOT IN clause joined by AND.
                        if (firstRow) {
                            sb = sb.append("'" + row + "'");
                            logger.debug("Append First Row: " + row);
                            firstRow = false;
                            count++;
                        } else {
                            // If the count is not > 999 let the code continue
                            if (count < 999) {
                                sb = sb.append(",'" + row + "'");
                                logger.debug("Append Row: " + row);
                                count++;
                            } else {
                                sb = sb.append(",'" + row + "'");
                                logger.debug("Append Row: " + row);
                                tableName = sb.toString();
                                logger.debug("TableName: " + tableName);

                                // Add to list
                                tableNameList.add(tableName);

                                // New list of strings and run the append logic
                                // again
                                sb = new StringBuffer();
                                count = 0;
                                firstRow = true;
                            }
                        }
                    }

                    // If we didn't get to 999 before ending, we'll have left
                    // over names, now we get them
                    tableName = sb.toString();
                    logger.debug("TableName: " + tableName);
                    // Add to list
                    tableNameList.add(tableName);

                    // Build the query to pass to the database
                    sb = new StringBuffer();
                    // The column name differs per database: t.name for SQL Server, table_name for
                    // Oracle.
                    if (sqlServer) {
                        // Iterate over the tableNameList and put a NOT IN
                        // statement for each list that must be executed
                        for (String list : tableNameList) {
                            sb.append(" AND t.name not in (" + list + ")");
                            logger.debug("NOT IN: " + tableName);
                        }
                    } else if (oracle) {
                        // Iterate over the tableNameList and put a NOT IN
                        // statement for each list that must be executed
                        for (String list : tableNameList) {
                            sb.append(" AND table_name not in (" + list + ")");
                            logger.debug("NOT IN: " + tableName);
                        }
                    }

                    // Execute the adjusted query
                    executeQuery = query.replace("REPLACEME", sb.toString());
                    logger.debug("SQL Being Executed: " + executeQuery);
                    sqlResult = conn.getListSQL(executeQuery, 0, false);
                    logger.debug("SQL Executed '" + sqlResult.getContents().size() + "' records returned");
                } else {
                    // Execute the query without the NOT IN statements
                    executeQuery = query.replaceAll("REPLACEME", "");
                    logger.debug("SQL Being Executed: " + executeQuery);
                    sqlResult = conn.getListSQL(executeQuery, 0, false);
                    logger.debug("SQL Executed '" + sqlResult.getContents().size() + "' records returned");
                }
            } catch (ARException e) {
                logger.error("ARException getting space information: " + e.getMessage());
                logger.error("Query Attempted: " + executeQuery);
                return null;
            }

            logger.debug("Processing returned results");
            if (sqlResult != null) {
                // Get the information contained by the result set created above
                resultValueList = this.sqlResult.getContents();

                for (List<Value> resultRowValues : resultValueList) {

                    // Get the values for each row
                    if (resultRowValues.size() > 0) {
                        // Get Name
                        String name = resultRowValues.get(0).toString().trim();
                        logger.debug(name + " results size: " + resultRowValues.size());

                        // Get Rows
                        int rows = 0;
                        Value rowsValue;
                        // A missing or NULL column counts as 0.
                        if (resultRowValues.size() > 1) {

                            rowsValue = resultRowValues.get(1);
                            if ((rowsValue != null) && (rowsValue.getDataType() != DataType.NULL)) {
                                rows = rowsValue.getIntValue();
                            }
                        }

                        // Get Reserved
                        int reserved = 0;
                        Value reservedValue;
                        if (resultRowValues.size() > 2) {

                            reservedValue = resultRowValues.get(2);
                            if ((reservedValue != null) && (reservedValue.getDataType() != DataType.NULL)) {
                                // Pages or blocks times KB per block, divided by 1024, gives MB,
                                // truncated. For example, 2,560 × 8 / 1024 = 20, but 100 × 8 /
                                // 1024 = 0. The product is computed in int.
                                reserved = reservedValue.getIntValue() * blockSize / 1024;
                            }
                        }
                        logger.debug(name + ":" + rows + ":" + reserved);

                        // Add the row to the list
                        rowMap.put(name, new Row(name, rows, reserved));
                        logger.debug("Added");
                    }
                }
            }
            logger.debug("Ready to do the While loop: " + resultValueList.size());
        } while (resultValueList.size() > 0); // WHILE LOOP

        // Process each form in the list to put details in the display list
        // object
        for (String formName : formNameList) {
            // If the formNameIDMap contains the form name, we know we have an
            // ID
            if (formNameIDMap.containsKey(formName)) {
                // Create the Form object
                Form form = new Form(formName, formNameIDMap.get(formName));

                // If the map contains the form then we add it to the readFormat
                // object
                if (rowMap.containsKey("T" + form.getId())) {
                    // Tables are named T, S, H or B plus the schema id. A form with no matching
                    // table keeps zero counts and sizes.
                    Row row = rowMap.get("T" + form.getId());
                    form.setTCount(row.getRows());
                    form.setTSize(row.getReserved());
                }
                if (rowMap.containsKey("S" + form.getId())) {
                    Row row = rowMap.get("S" + form.getId());
                    form.setSCount(row.getRows());
                    form.setSSize(row.getReserved());
                }
                if (rowMap.containsKey("H" + form.getId())) {
                    Row row = rowMap.get("H" + form.getId());
                    form.setHCount(row.getRows());
                    form.setHSize(row.getReserved());
                }
                if (rowMap.containsKey("B" + form.getId())) {
                    Row row = rowMap.get("B" + form.getId());
                    form.setBCount(row.getRows());
                    form.setBSize(row.getReserved());
                }
                // Handle B tables that are split per field (B<id>C<fieldId>)
                List<Integer> fidList = formFieldIDMap.get(form.getId());
                if (fidList != null && fidList.size() > 0) {
                    for (int fid : fidList) {
                        // Each B<id>C<fid> table adds its rows to bcCount and its size to bSize,
                        // since those setters accumulate. Rows from the plain B table go to bCount
                        // only.
                        if (rowMap.containsKey("B" + form.getId() + "C" + fid)) {
                            Row row = rowMap.get("B" + form.getId() + "C" + fid);
                            form.setBCCount(row.getRows());
                            form.setBSize(row.getReserved());
                        }
                    }
                }

                // Only forms that received a schema id from arschema reach this point. Other
                // listed names are left out of the result.
                recordList.add(form);
            }
        }
        logger.info("Form Data Retrieved");

        return recordList;
    }

    /**
     * Get the table details for a form
     */
    @Override
    protected Void call() throws Exception {
        if (initialConnect) {
            try {
                // Update the message
                updateMessage("Starting server connection process");

                // Connect to server, get forms, get details, process forms and
                // go
                logger.info("Connecting to server '" + conn.getServer() + "'");
                // A login failure is reported through the message property and the log, and the
                // task still completes normally. getCounts may return null, which is passed to the
                // controller as is.
                conn.login();

                // Set a longer timeout variable
                conn.setTimeoutLong(3600);

                // Update the message
                updateMessage("Logged in, gathering table data");

                // Pass the data back to the UI (on the right thread)
                controller.handleTableRefresh(getCounts());

                // Update the message
                updateMessage("Ready");
            } catch (ARException e) {
                updateMessage("Error Connecting to Remedy Server: " + e.getMessage());
                logger.error("Error Connecting to Remedy Server: " + e.getMessage());
            }
        } else {
            // Get the min and max dates from the Form
            logger.info("Getting Table Details (this may take some time)");
            updateMessage("Getting Table Details (this may take some time)");

            // Prep the map for the data to create the details about the table
            Map<String, String> formMap = new HashMap<String, String>();
            // These two keys are always present. Min and Max are added only when c3 is not NULL.
            formMap.put("FormName", formName);
            formMap.put("FormID", String.valueOf(formID));

            // Prep the query
            String sql = "select min(c3), max(c3) from T" + formID;

            // Execute the query
            try {
                // On failure the alert still opens, showing only the name and id.
                sqlResult = conn.getListSQL(sql, 0, false);

                // Update the message
                updateMessage("Ready");
            } catch (ARException e) {
                logger.error("Error getting form Details: " + e.getMessage());
                controller.openDetailAlert(formMap);
                return null;
            }

            logger.debug("SQL Executed '" + sqlResult.getContents().size() + "' record(s) returned");

            List<List<Value>> resultList = sqlResult.getContents();

            // Process the results
            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
            // An aggregate without GROUP BY always returns exactly one row, so get(0) exists. On
            // an empty table both columns are NULL.
            Value minValue = resultList.get(0).get(0);
            if (minValue.getDataType() != DataType.NULL) {
                // c3 values are stored in Unix timestamps, however are stored
                // as seconds since the epoch, converting to the equivalent time
                // in java requires using milliseconds since the epoch, hence
                // the need for a manual multiplication.
                Date min = new Date(Long.parseLong(minValue.getIntValue() + "000"));
                // Appending "000" multiplies the seconds by 1000, so 1700000000 becomes
                // 1700000000000 ms. Month abbreviations follow the default locale, because the
                // formatter is built without one.
                formMap.put("Min", format.format(min));
            }
            Value maxValue = resultList.get(0).get(1);
            if (maxValue.getDataType() != DataType.NULL) {
                // c3 values are stored in Unix timestamps, however are stored
                // as seconds since the epoch, converting to the equivalent time
                // in java requires using milliseconds since the epoch, hence
                // the need for a manual multiplication.
                Date max = new Date(Long.parseLong(maxValue.getIntValue() + "000"));
                formMap.put("Max", format.format(max));
            }

            // Launch the alert
            controller.openDetailAlert(formMap);
        }

        return null;
    }
}
