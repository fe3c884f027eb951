/*
 * Runs the inventory views against a fresh in-memory Derby database per test. The @Before method
 * numbers a new database name and builds the schema through Example.createSchema; the helpers
 * insert rows with bound parameters, and rows reads a query back as nested lists so each test can
 * compare the whole result with one assertEquals. Expected values carry JDBC types, so integers,
 * doubles, strings and nulls must match exactly.
 */
package px.desktop.schema;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each test fills a new in-memory database, made by Example.createSchema, and reads one view. */
public class InventoryViewsTest {

    /**
     * Shared across test instances so each test gets a distinct database name, keeping rows from
     * one test out of the next.
     */
    private static int databases;
    private Connection con;

    @Before
    public void createSchema() throws SQLException {
        // Pre-increment makes the first name inventory1; create=true builds the database on first
        // connect.
        con = DriverManager.getConnection("jdbc:derby:memory:inventory" + ++databases + ";create=true");
        Example.createSchema(con);
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    private void insert(String table, String columns, Object... values) throws SQLException {
        // One placeholder per value, so three values give "?,?,?"; table and column names are
        // joined into the SQL text, while the values are bound.
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Returns every row as a list of column values in select order, which is why each test lists
     * its columns explicitly.
     */
    private List<List<Object>> rows(String query) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (ResultSet rs = con.createStatement().executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private void category(int id, Integer parent, String name, String active) throws SQLException {
        insert("INVENTORY_CATEGORY", "ID, P_ID, CATEGORY_NAME, IS_ACTIVE", id, parent, name, active);
    }

    private void item(int id, String active, String stock, int group, int category, double subUnits)
            throws SQLException {
        insert("INVENTORY_MASTER", "ID, IS_ACTIVE, STOCK, GROUP_ID, CATEGORY_ID, SUB_UNIT_VALUE",
                id, active, stock, group, category, subUnits);
    }

    private void stock(int id, int item, int pricing, double opening, double closing, String active)
            throws SQLException {
        insert("INVENTORY_STOCKS", "ID, INV_ID, PRICING_ID, OPENING_STOCK, CLOSING_STOCK, IS_ACTIVE",
                id, item, pricing, opening, closing, active);
    }

    /**
     * Creates tax row 1 and pricing row 1 for item 1; item and stock rows in the tests refer to
     * these IDs.
     */
    private void pricedWithTax(double cost) throws SQLException {
        insert("STATUTORY_MASTER", "ID, TAX_TYPE, TAX_NAME", 1, "GST", "GST 18%");
        insert("INVENTORY_PRICING", "ID, INV_ID, TAX_CLASS, COST_WITHOUT_TAX", 1, 1, 1, cost);
    }

    @Test
    public void categoryListsActiveChildrenWithTheirParentsName() throws SQLException {
        category(1, null, "Grocery", "YES");
        category(2, 1, "Rice", "YES");
        category(3, 1, "Old stock", "NO");
        assertEquals(asList(asList(2, 1, "Grocery", "Rice")),
                rows("SELECT ID, GROUP_ID, GROUP_NAME, CATEGORY_NAME FROM VIEW_INVENTORY_CATEGORY"));
    }

    @Test
    public void inventoryValuesClosingStockOfActiveGroupedItems() throws SQLException {
        category(1, null, "Grocery", "YES");
        category(2, 1, "Rice", "YES");
        pricedWithTax(120);
        // Only item 1 is expected in the view: item 2 is inactive and item 3 has group 9, for
        // which no category row exists. The expected 300.0 matches closing stock 30 times cost 120
        // divided by 12 sub-units.
        item(1, "YES", "YES", 1, 2, 12);
        item(2, "NO", "YES", 1, 2, 12);
        item(3, "YES", "YES", 9, 2, 12);
        for (int id = 1; id <= 3; id++) {
            stock(id, id, 1, 0, 30, "YES");
        }
        assertEquals(asList(asList(1, 300.0, "Grocery", "Rice", "GST 18%")), rows(
                "SELECT ID, CLOSING_STOCK_VALUE, GROUP_NAME, CATEGORY_NAME, TAX_NAME FROM VIEW_INVENTORY"));
    }

    @Test
    public void posKeepsUngroupedItemsButDropsInactiveStockRows() throws SQLException {
        pricedWithTax(120);
        // Group 8 and category 9 have no category rows, yet the item is still expected, while the
        // inactive stock row with closing stock 5 is not.
        item(1, "YES", "YES", 8, 9, 12);
        stock(1, 1, 1, 0, 30, "YES");
        stock(2, 1, 1, 0, 5, "NO");
        assertEquals(asList(asList(1, 30.0, "GST 18%")),
                rows("SELECT ID, CLOSING_STOCK, TAX_NAME FROM VIEW_INVENTORY_POS"));
    }

    @Test
    public void stockValuesOpeningStockOfStockedItemsOnly() throws SQLException {
        category(1, null, "Grocery", "YES");
        // No tax class is set here. Item 2 below is marked STOCK "NO" and is expected to be left
        // out; 20.0 matches opening stock 4 times cost 50 divided by 10 sub-units.
        insert("INVENTORY_PRICING", "ID, INV_ID, COST_WITHOUT_TAX", 1, 1, 50.0);
        item(1, "YES", "YES", 1, 1, 10);
        item(2, "YES", "NO", 1, 1, 10);
        stock(1, 1, 1, 4, 4, "YES");
        stock(2, 2, 1, 4, 4, "YES");
        assertEquals(asList(asList(1, 20.0)), rows("SELECT ID, OPENING_VALUE FROM VIEW_STOCK"));
    }

    @Test
    public void schemesKeepEveryPricingRowOncePerScheme() throws SQLException {
        insert("INVENTORY_PRICING", "ID, INV_ID, BATCH_NO", 1, 1, "B1");
        insert("INVENTORY_PRICING", "ID, INV_ID, BATCH_NO", 2, 1, "B2");
        insert("INVENTORY_SCHEME_MASTER", "ID, SCHEME_NAME", 1, "Festival");
        insert("INVENTORY_SCHEME_MASTER", "ID, SCHEME_NAME", 2, "Wholesale");
        insert("INVENTORY_SCHEMES", "ID, SCHEME_ID, PRICING_ID", 1, 1, 2);
        insert("INVENTORY_SCHEMES", "ID, SCHEME_ID, PRICING_ID", 2, 2, 2);
        // B1 has no scheme and is expected once with null ID and name; B2 appears once per scheme.
        // Ordering by batch then ID fixes the row order the assertion depends on.
        assertEquals(asList(asList(null, "B1", null), asList(1, "B2", "Festival"), asList(2, "B2", "Wholesale")),
                rows("SELECT ID, BATCH_NO, SCHEME_NAME FROM V_INVENTORY_SCHEMES ORDER BY BATCH_NO, ID"));
    }
}
