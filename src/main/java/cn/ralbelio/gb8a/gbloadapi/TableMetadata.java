/*
 * Plain holder for a table's hash column name and its index.
 */
package cn.ralbelio.gb8a.gbloadapi;

class TableMetadata
{
    public String hashColumn = "";
    public int HashColumnIndex = -1;
}
