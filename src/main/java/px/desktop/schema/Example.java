package px.desktop.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import px.desktop.schema.tables.T_Inventory;
import px.desktop.schema.views.V_Inventory;

/**
 * Creates the inventory tables and views in an embedded Derby database and prints each view's
 * name with its number of columns. The argument is a JDBC URL; without one the database is a
 * file database under target/, created on first use.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        String url = args.length > 0 ? args[0] : "jdbc:derby:target/inventory-db;create=true";
        try (Connection con = DriverManager.getConnection(url)) {
            createSchema(con);
            Map<String, Integer> columns = new TreeMap<>();
            DatabaseMetaData meta = con.getMetaData();
            try (ResultSet views = meta.getTables(null, "APP", null, new String[]{"VIEW"})) {
                while (views.next()) {
                    columns.put(views.getString("TABLE_NAME"), 0);
                }
            }
            try (ResultSet column = meta.getColumns(null, "APP", null, null)) {
                while (column.next()) {
                    columns.computeIfPresent(column.getString("TABLE_NAME"), (view, n) -> n + 1);
                }
            }
            columns.forEach((view, n) -> System.out.println(view + ": " + n + " columns"));
        }
    }

    /** Executes every T_Inventory constant, then the five V_Inventory constants. */
    public static void createSchema(Connection con) throws SQLException {
        String[] statements = {
            T_Inventory.INVENTORY_CATEGORY, T_Inventory.INVENTORY_MASTER, T_Inventory.INVENTORY_PRICING,
            T_Inventory.INVENTORY_STOCKS, T_Inventory.STATUTORY_MASTER, T_Inventory.INVENTORY_SCHEMES,
            T_Inventory.INVENTORY_SCHEME_MASTER,
            V_Inventory.VIEW_INVENTORY_CATEGORY, V_Inventory.VIEW_INVENTORY, V_Inventory.VIEW_INVENTORY_POS,
            V_Inventory.VIEW_STOCK, V_Inventory.V_INVENTORY_SCHEMES
        };
        try (Statement st = con.createStatement()) {
            for (String sql : statements) {
                st.executeUpdate(sql);
            }
        }
    }
}
