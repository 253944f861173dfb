/*
 * Runs each numbered benchmark query as a parameterized statement and asserts the outcome of
 * compareResultWithBench for that query number. Every test builds SQL with ? placeholders and an
 * Object array holding the values in placeholder order. It hands both to pexecuteSql with the
 * per-test connection, then passes the returned ResultSet and the query number to
 * compareResultWithBench. Class-level setup and teardown are delegated to TpchTest. setUp opens a
 * fresh connection before each test and tearDown closes it, so no open connection is carried from
 * one test to the next.
 */
package com.ralnovik.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PTpchTest extends TpchTest {

    public PTpchTest() throws IOException {
    }
    /**
     * This static method has the same name as the one in TpchTest, so JUnit 4 treats the parent's
     * as shadowed and would not run it by itself; the explicit call keeps the parent's class-level
     * setup running.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        TpchTest.setUpClass();
    }

    /**
     * Shadows the parent's static teardown for the same reason as setUpClass, so this explicit
     * call is what runs TpchTest's class-level cleanup.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
        TpchTest.tearDownClass();
    }
    
    /**
     * The server has to be set before connect is called; the new connection is stored in the
     * inherited conn field that every test passes to pexecuteSql.
     */
    @Before
    @Override
    public void setUp() throws Exception {
        setServer(testServer);
        conn = connect(userName, password);
    }

    /**
     * Closes the connection opened in setUp; because setUp assigns a new one to conn before every
     * test, each test's connection is released here.
     */
    @After
    @Override
    public void tearDown() throws SQLException {
        conn.close();
    }

    
    /**
     * The single parameter is a date from which the server subtracts 90 days, so 1998-12-01
     * becomes a cutoff of 1998-09-02 and only line items shipped on or before that day are
     * aggregated.
     */
    @Override
    @Test
    public void testQuery1() throws Exception {
        int queryI = 1;
        String sql = "select l_returnflag, l_linestatus, "
                + "sum(l_quantity) as sum_qty, "
                + "sum(l_extendedprice) as sum_base_price, "
                + "sum(l_extendedprice*(1-l_discount)) as sum_disc_price, "
                + "sum(l_extendedprice*(1-l_discount)*(1+l_tax)) as sum_charge, "
                + "avg(l_quantity) as avg_qty, "
                + "avg(l_extendedprice) as avg_price, "
                + "avg(l_discount) as avg_disc, count(*) as count_order "
                + "from lineitem "
                + "where l_shipdate <= ? - interval '90' day "
                + "group by l_returnflag, l_linestatus "
                + "order by l_returnflag, l_linestatus";

        Object[] objs = new Object[]{Date.valueOf("1998-12-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        // queryI is passed along with the result set, so it must match the query this method
        // actually runs; the assertion below fails whenever this returns false.
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }
    
    @Override
    @Test
    public void testQuery2() throws Exception {
        int queryI = 2;
        String sql = "select s_acctbal, s_name, n_name, p_partkey, p_mfgr, s_address, s_phone, s_comment "
                + "from part, supplier, partsupp, nation, region "
                + "where p_partkey = ps_partkey "
                + "and s_suppkey = ps_suppkey "
                + "and p_size = ? "
                + "and p_type like  ? "
                + "and s_nationkey = n_nationkey "
                + "and n_regionkey = r_regionkey "
                + "and r_name = ? "
                + "and ps_supplycost = ( "
                + "select min(ps_supplycost) "
                + "from partsupp, supplier, nation, region "
                + "where p_partkey = ps_partkey "
                + "and s_suppkey = ps_suppkey "
                + "and s_nationkey = n_nationkey "
                + "and n_regionkey = r_regionkey "
                + "and r_name = ? ) "
                + "order by s_acctbal desc, n_name, s_name, p_partkey";
        // Four values fill four placeholders in text order: size 15, the type pattern %BRASS, then
        // the region name twice, because the outer query and the correlated subquery each have
        // their own r_name placeholder and both must name the same region.
        Object[] objs = new Object[]{15, "%BRASS", "EUROPE", "EUROPE"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery3() throws Exception {
        int queryI = 3;
        String sql = "select l_orderkey, "
                + "sum(l_extendedprice*(1-l_discount)) as revenue, "
                + "o_orderdate, o_shippriority "
                + "from customer, orders, lineitem "
                + "where c_mktsegment = ? "
                + "and c_custkey = o_custkey "
                + "and l_orderkey = o_orderkey "
                + "and o_orderdate < ?"
                + "and l_shipdate > ? "
                + "group by l_orderkey, o_orderdate, o_shippriority "
                + "order by revenue desc, o_orderdate";
        // The market segment comes first, then the same date twice: once as the upper bound on
        // order date and once as the lower bound on ship date, so orders placed before 1995-03-15
        // with items shipped after it are counted.
        Object[] objs = new Object[]{"BUILDING", Date.valueOf("1995-03-15"), Date.valueOf("1995-03-15")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }
    
    @Override
    @Test
    public void testQuery4() throws Exception {
        int queryI = 4;
        String sql = "select o_orderpriority, count(*) as order_count "
                + "from orders "
                + "where o_orderdate >= ? "
                + "and o_orderdate < ? + interval '3' month "
                + "and exists "
                + "(select * "
                + "from lineitem "
                + "where l_orderkey = o_orderkey "
                + "and l_commitdate < l_receiptdate) "
                + "group by o_orderpriority "
                + "order by o_orderpriority";
        // Both placeholders take 1993-07-01; the SQL shifts the second by three months, giving a
        // half-open range from 1993-07-01 up to but excluding 1993-10-01.
        Object[] objs = new Object[]{Date.valueOf("1993-07-01"), Date.valueOf("1993-07-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery5() throws Exception {
        int queryI = 5;
        String sql = "select n_name, sum(l_extendedprice * (1 - l_discount)) as revenue "
                + "from customer, orders, lineitem, supplier, nation, region "
                + "where c_custkey = o_custkey and l_orderkey = o_orderkey "
                + "and l_suppkey = s_suppkey and c_nationkey = s_nationkey "
                + "and s_nationkey = n_nationkey and n_regionkey = r_regionkey "
                + "and r_name = ? and o_orderdate >= ? "
                + "and o_orderdate < ? + interval '1' year "
                + "group by n_name order by revenue desc";
        // The region fills the first placeholder, then the date fills both ends of a one-year
        // window, from 1994-01-01 inclusive to 1995-01-01 exclusive.
        Object[] objs = new Object[]{"ASIA", Date.valueOf("1994-01-01"), Date.valueOf("1994-01-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        display(rs);

        // The query is executed a second time so that compareResultWithBench reads a new result
        // set rather than the one just passed to display.
        rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery6() throws Exception {
        int queryI = 6;
        String sql = "select sum(l_extendedprice*l_discount) as revenue "
                + "from lineitem "
                + "where l_shipdate >= ? "
                + "and l_shipdate < ? + interval '1' year "
                + "and l_discount between ? - 0.01 and ? + 0.01 "
                + "and l_quantity < 24;";
        // The date is bound twice for a one-year ship window starting 1994-01-01, and the discount
        // 0.06 is bound twice; the SQL widens it by 0.01 each way, so discounts from 0.05 to 0.07
        // qualify.
        Object[] objs = new Object[]{Date.valueOf("1994-01-01"), Date.valueOf("1994-01-01"), 0.06, 0.06};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery7() throws Exception {
        int queryI = 7;
        String sql = "select supp_nation, cust_nation, l_year, sum(volume) as revenue "
                + "from "
                + "( "
                + "select n1.n_name as supp_nation, n2.n_name as cust_nation, extract(year from l_shipdate) as l_year, l_extendedprice * (1 - l_discount) as volume "
                + "from supplier, lineitem,  orders, customer, nation n1, nation n2 "
                + "where s_suppkey = l_suppkey "
                + "and o_orderkey = l_orderkey  "
                + "and c_custkey = o_custkey "
                + "and s_nationkey = n1.n_nationkey "
                + "and c_nationkey = n2.n_nationkey "
                + "and ((n1.n_name = ? and n2.n_name = ?) or (n1.n_name = ? and n2.n_name = ?) ) "
                + "and l_shipdate between date '1995-01-01' and date '1996-12-31' "
                + ") "
                + "group by supp_nation, cust_nation, l_year "
                + "order by supp_nation, cust_nation, l_year";
        // The four nations form two ordered pairs, supplier FRANCE with customer GERMANY and the
        // reverse, one pair for each branch of the OR in the filter.
        Object[] objs = new Object[]{"FRANCE", "GERMANY", "GERMANY", "FRANCE"};

        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery8() throws Exception {
        int queryI = 8;
        String sql = "select o_year," + "sum(case when nation = ? "
                + "then volume else 0 end) / sum(volume) as mkt_share "
                + "from ( select  extract(year from o_orderdate) as o_year,"
                + "l_extendedprice * (1-l_discount) as volume,"
                + "n2.n_name as nation from part,supplier,lineitem,orders,customer,"
                + "nation n1,nation n2,region "
                + "where p_partkey = l_partkey and s_suppkey = l_suppkey and l_orderkey = o_orderkey "
                + "and o_custkey = c_custkey and c_nationkey = n1.n_nationkey "
                + "and n1.n_regionkey = r_regionkey and r_name = ? "
                + "and s_nationkey = n2.n_nationkey and o_orderdate between date '1995-01-01' and date '1996-12-31' "
                + "and p_type = ? ) "
                + " all_nations group by o_year order by o_year";

        // The order follows the placeholders in the text: the nation in the select list comes
        // first, so BRAZIL goes there, then the region and the part type from the where clause.
        Object[] objs = new Object[]{"BRAZIL", "AMERICA", "ECONOMY POLISHED STEEL"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery9() throws Exception {
        int queryI = 9;
        String sql = "select nation, o_year, "
                + "sum(amount) as sum_profit "
                + "from ("
                + "select n_name as nation, "
                + "extract(year from o_orderdate) as o_year, "
                + "l_extendedprice * (1 - l_discount) - ps_supplycost * l_quantity as amount "
                + "from part, supplier, lineitem, partsupp, orders, nation "
                + "where s_suppkey = l_suppkey and ps_suppkey = l_suppkey and ps_partkey = l_partkey "
                + "and p_partkey = l_partkey and o_orderkey = l_orderkey "
                + "and s_nationkey = n_nationkey and p_name like ?) "
                + "group by nation, o_year order by nation, o_year desc";
        // A single LIKE pattern; the percent signs on both sides let the word appear anywhere in
        // the part name.
        Object[] objs = new Object[]{"%green%"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery10() throws Exception {
        int queryI = 10;
        String sql = "select c_custkey, c_name, sum(l_extendedprice * (1 - l_discount)) as revenue, "
                + "c_acctbal, n_name, c_address, c_phone, c_comment "
                + "from customer, orders, lineitem, nation "
                + "where c_custkey = o_custkey and l_orderkey = o_orderkey "
                + "and o_orderdate >= ? "
                + "and o_orderdate < ? + interval '3' month "
                + "and l_returnflag = 'R' and c_nationkey = n_nationkey "
                + "group by c_custkey, c_name, c_acctbal, c_phone, n_name, "
                + "c_address, c_comment order by revenue desc, c_custkey";

        // One date bound twice gives a three-month window from 1993-10-01 up to but excluding
        // 1994-01-01.
        Object[] objs = new Object[]{Date.valueOf("1993-10-01"), Date.valueOf("1993-10-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery11() throws Exception {
        int queryI = 11;
        String sql = "select ps_partkey,"
                + "sum(ps_supplycost * ps_availqty) as value "
                + "from partsupp,supplier,nation "
                + "where ps_suppkey = s_suppkey and s_nationkey = n_nationkey "
                + "and n_name = ? group by ps_partkey "
                + " having sum(ps_supplycost * ps_availqty) > ( "
                + "select sum(ps_supplycost * ps_availqty) * ? "
                + "from partsupp,supplier,nation "
                + "where ps_suppkey = s_suppkey and s_nationkey = n_nationkey "
                + " and n_name = ? ) order by value desc,ps_partkey";
        // The nation appears twice, once for the grouped query and once for the subquery in
        // having. The middle value 0.0001 scales that nation's total, so a part is kept only when
        // its value exceeds one ten-thousandth of the total.
        Object[] objs = new Object[]{"GERMANY", 0.0001000000, "GERMANY"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery12() throws Exception {
        int queryI = 12;
        String sql = "select l_shipmode,"
                + "sum(case when o_orderpriority ='1-URGENT' or o_orderpriority ='2-HIGH' then 1 else 0 end) as high_line_count, "
                + "sum(case when o_orderpriority <> '1-URGENT' and o_orderpriority <> '2-HIGH' then 1 else 0 end) as low_line_count "
                + "from orders,lineitem "
                + "where o_orderkey = l_orderkey "
                + "and l_shipmode in (?, ?) "
                + "and l_commitdate < l_receiptdate "
                + "and l_shipdate < l_commitdate "
                + "and l_receiptdate >= ? "
                + "and l_receiptdate < ? + interval '1' year "
                + "group by l_shipmode order by l_shipmode";

        // Two ship modes fill the IN list, then the date is bound twice for the receipt window
        // from 1994-01-01 up to but excluding 1995-01-01.
        Object[] objs = new Object[]{"MAIL", "SHIP", Date.valueOf("1994-01-01"), Date.valueOf("1994-01-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery13() throws Exception {
        int queryI = 13;
        String sql = "select c_count, count(*) as custdist "
                + "from ("
                + "select c_custkey as c_custkey, count(o_orderkey) as c_count "
                + "from customer left outer join orders on c_custkey = o_custkey and o_comment not like ? "
                + "group by c_custkey ) "
                + "group by c_count order by custdist desc, c_count desc";
        // The pattern sits in the outer join's ON clause rather than in where. Customers who have
        // no orders, or whose orders all match it, therefore still appear, with a count of zero.
        Object[] objs = new Object[]{"%special%requests%"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery14() throws Exception {
        int queryI = 14;
        String sql = "select 100.00 * sum(case when p_type like 'PROMO%' then l_extendedprice*(1-l_discount) else 0 end) / sum(l_extendedprice * (1 - l_discount)) as promo_revenue from lineitem, part where l_partkey = p_partkey and l_shipdate >= ? and l_shipdate < ? + interval '1' month";
        // The date is bound twice for a one-month window, from 1995-09-01 up to but excluding
        // 1995-10-01.
        Object[] objs = new Object[]{Date.valueOf("1995-09-01"), Date.valueOf("1995-09-01")};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    // Relies on the view revenue_view existing on the server.
    @Override
    @Test
    public void testQuery15() throws Exception {
        int queryI = 15;
        String sql = "select s_suppkey, s_name, s_address, s_phone, total_revenue from supplier, revenue_view where s_suppkey = supplier_no and total_revenue = (select max(total_revenue) from revenue_view) order by  s_suppkey";
        // The array is empty, so pexecuteSql's binding loop runs zero times and the statement
        // executes with no parameters.
        Object[] objs = new Object[]{};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery16() throws Exception {
        int queryI = 16;
        String sql = "select p_brand, p_type, p_size, count(distinct ps_suppkey) "
                + "as supplier_cnt from partsupp, part where p_partkey = ps_partkey "
                + "and p_brand <> ? and p_type not like ? "
                + "and p_size in (?, ?, ?, ?, ?, ?, ?, ?)"
                + " and ps_suppkey not in  ("
                + "select s_suppkey  from supplier where s_comment like "
                + "'%Customer%Complaints%') "
                + "group by p_brand, p_type, p_size "
                + "order by supplier_cnt desc, p_brand, p_type, p_size";

        // Ten values: the excluded brand, the excluded type prefix, then eight sizes for the IN
        // list. The array length has to equal the number of placeholders in the SQL.
        Object[] objs = new Object[]{"Brand#45", "MEDIUM POLISHED%", 49, 14, 23, 45, 19, 3, 36, 9};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery17() throws Exception {
        int queryI = 17;
        String sql = "select sum(l_extendedprice) / 7.0 as avg_yearly "
                + "from lineitem, part where p_partkey = l_partkey "
                + "and p_brand = ? and p_container = ? "
                + "and l_quantity < (select 0.2 * avg(l_quantity) "
                + "from lineitem where l_partkey = p_partkey)";
        // Brand and container fill the two placeholders; the correlated subquery needs no value
        // because it compares against p_partkey from the outer row.
        Object[] objs = new Object[]{"Brand#45", "MED BOX"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery18() throws Exception {
        int queryI = 18;
        String sql = "select c_name, c_custkey, o_orderkey, o_orderdate, o_totalprice, "
                + "sum(l_quantity) from customer, orders, lineitem where "
                + "o_orderkey in ("
                + "select l_orderkey from lineitem group by l_orderkey "
                + "having sum(l_quantity) > ? ) "
                + "and c_custkey = o_custkey and o_orderkey = l_orderkey "
                + "group by c_name, c_custkey, o_orderkey, o_orderdate, o_totalprice "
                + "order by o_totalprice desc, o_orderdate";
        // The integer 150 is the threshold in the IN subquery, so only orders whose line
        // quantities sum to more than 150 are listed.
        Object[] objs = new Object[]{150};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }
    
    @Override
    @Test
    public void testQuery19() throws Exception {
        int queryI = 19;
        String sql = "select sum(l_extendedprice * (1 - l_discount) ) as revenue "
                + "from lineitem, part "
                + "where ("
                + "p_partkey = l_partkey "
                + "and p_brand = ? "
                + "and p_container in ('SM CASE', 'SM BOX', 'SM PACK', 'SM PKG') "
                + "and l_quantity >= ? "
                + "and l_quantity <= ? + 10 "
                + "and p_size between 1 and 5 "
                + "and l_shipmode in ('AIR', 'AIR REG') "
                + "and l_shipinstruct = 'DELIVER IN PERSON'"
                + ") or ("
                + "p_partkey = l_partkey "
                + "and p_brand = ? "
                + "and p_container in ('MED BAG', 'MED BOX', 'MED PKG', "
                + "'MED PACK') "
                + "and l_quantity >= ? "
                + "and l_quantity <= ?"
                + "+ 10 "
                + "and p_size between 1 and 10 "
                + "and l_shipmode in ('AIR', 'AIR REG') "
                + "and l_shipinstruct = 'DELIVER IN PERSON'"
                + ") or ("
                + "p_partkey = l_partkey "
                + "and p_brand = ? "
                + "and p_container in ( 'LG CASE', 'LG BOX', 'LG PACK', 'LG PKG') "
                + "and l_quantity >= ? "
                + "and l_quantity <= ? + 10 "
                + "and p_size between 1 and 15 "
                + "and l_shipmode in ('AIR', 'AIR REG') "
                + "and l_shipinstruct = 'DELIVER IN PERSON'"
                + ")";
        // Nine values in three groups of brand, lower quantity and upper quantity. The SQL adds 10
        // to each upper value, so the groups cover quantities 1 to 11, 10 to 20 and 20 to 30.
        Object[] objs = new Object[]{
            "Brand#12", 1, 1, "Brand#23", 10, 10, "Brand#34", 20, 20};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }
    
    @Override
    @Test
    public void testQuery20() throws Exception {
        int queryI = 20;
        String sql = "select s_name,s_address from supplier, nation "
                + "where s_suppkey in ( "
                + "select ps_suppkey from partsupp where ps_partkey in ( "
                + "select p_partkey from part where p_name like ? ) "
                + "and ps_availqty > ( select 0.5 * sum(l_quantity) from "
                + "lineitem where l_partkey = ps_partkey and l_suppkey = ps_suppkey "
                + "and l_shipdate >= ?"
                + " and l_shipdate < ? + interval '1' year "
                + ") ) and s_nationkey = n_nationkey and n_name = ? "
                + "order by s_name";

        // The part-name prefix pattern comes first, then the date twice for the one-year ship
        // window starting 1994-01-01, and the nation last, matching the order of the placeholders
        // in the text.
        Object[] objs = new Object[]{"forest%", Date.valueOf("1994-01-01"), Date.valueOf("1994-01-01"), "CANADA"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery21() throws Exception {
        int queryI = 21;
        String sql = "select s_name, count(*) as numwait "
                + "from supplier, lineitem l1, orders, nation "
                + "where s_suppkey = l1.l_suppkey "
                + "and o_orderkey = l1.l_orderkey "
                + "and o_orderstatus = 'F' "
                + "and l1.l_receiptdate > l1.l_commitdate "
                + "and exists ("
                + "select * from lineitem l2 "
                + "where l2.l_orderkey = l1.l_orderkey "
                + "and l2.l_suppkey <> l1.l_suppkey) "
                + "and not exists ("
                + "select * from lineitem l3 "
                + "where l3.l_orderkey = l1.l_orderkey and "
                + "l3.l_suppkey <> l1.l_suppkey and l3.l_receiptdate > l3.l_commitdate) "
                + "and s_nationkey = n_nationkey and n_name = ? "
                + "group by s_name order by s_name";
        // Only the nation is a parameter; the order status and the date comparisons inside the
        // exists subqueries are fixed in the SQL.
        Object[] objs = new Object[]{"SAUDI ARABIA"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    @Override
    @Test
    public void testQuery22() throws Exception {
        int queryI = 22;
        String sql = "select cntrycode,count(*) as numcust,sum(c_acctbal) as "
                + "totacctbal from ("
                + "   select  "
                + " substring(c_phone from 1 for 2) as cntrycode, c_acctbal  "
                + " from customer  "
                + " where substring(c_phone from 1 for 2) "
                + "in (?,?,?,?,?,?,?)    "
                + " and c_acctbal > (select avg(c_acctbal)  from customer "
                + "where c_acctbal > 0.00      "
                + " and substring (c_phone from 1 for 2) in"
                + " (?,?,?,?,?,?,?)   "
                + "  )    "
                + " and not exists (      "
                + " select *      "
                + " from orders      "
                + " where o_custkey = c_custkey    "
                + " )"
                + " )  custsale"
                + " group by cntrycode order by cntrycode";
        // Fourteen values: seven two-character country codes for the outer IN list, then the same
        // seven again for the subquery that averages positive balances, since each IN list has its
        // own placeholders.
        Object[] objs = new Object[]{"13", "31", "23", "29", "30", "18", "17",
            "13", "31", "23", "29", "30", "18", "17"};
        ResultSet rs = pexecuteSql(sql, objs, conn);
        boolean expect = compareResultWithBench(rs, queryI);
        rs.close();
        Assert.assertTrue(expect);
    }

    /**
     * Prints the SQL, binds each array element, and times only the executeQuery call. The
     * ResultSet is returned still open, and the calling test reads and closes it.
     */
    private ResultSet pexecuteSql(String sql, Object[] objs, Connection connection) throws Exception {
        System.out.println("SQL: " + sql);
        System.out.println("Setting up parameters for prepared statement ...");
        PreparedStatement ps = connection.prepareStatement(sql);
        //set up the parameters
        for (int i = 0; i < objs.length; i++) {
            // JDBC parameter indexes start at 1, so element 0 binds to the first placeholder; for
            // query 2, 15 goes to index 1 and the second EUROPE to index 4. setObject lets the
            // driver choose the SQL type from the Java value, such as Integer, String, Double or
            // Date.
            ps.setObject(i + 1, objs[i]);
        }

        //execute a query.  
        System.out.println("Executing the prepared statement ...");
        long startime = System.currentTimeMillis();
        ResultSet rs = ps.executeQuery();
        long stoptime = System.currentTimeMillis();
        // The difference is in milliseconds and is cast to double before dividing, so 1534 ms
        // prints as 1.534 seconds instead of being truncated to 1.
        System.out.println("Elapsed time: " + (((double) (stoptime - startime)) / 1000) + " seconds");
        return rs;
    }

}
