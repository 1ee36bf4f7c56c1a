/*
 * Computes at construction how a new MirrorConfig's hub tables differ from an old one's, matching
 * tables and data columns by name. Names found only in the new config go to addedTables, and names
 * found only in the old config go to removedTables. Each table present in both is compared column
 * by column into ColumnDiff entries. Entries are grouped per table name in a LinkedHashMap, which
 * keeps the old config's table order; tables with no differences get no entry.
 */
package com.nortetix.mirror.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MirrorConfigDiff {

  Collection<String>              addedTables;
  Collection<String>              removedTables;
  Map<String, List<ColumnDiff>>   columnDifferencesByTable;


  MirrorConfigDiff( @NotNull MirrorConfig oldConfig,
                    @NotNull MirrorConfig newConfig ) {

    columnDifferencesByTable = new LinkedHashMap<>();

    List<String> oldTableNames = oldConfig.getHubTables().stream().map( TableConfig::getTableName ).collect( Collectors.toList() );
    List<String> newTableNames = newConfig.getHubTables().stream().map( TableConfig::getTableName ).collect( Collectors.toList() );

    // Set difference by name: old tables {A,B} and new tables {B,C} give addedTables {C} and then
    // removedTables {A}; duplicate names collapse in the HashSet.
    addedTables = new HashSet<>( newTableNames );
    addedTables.removeAll( oldTableNames );

    removedTables = new HashSet<>( oldTableNames );
    removedTables.removeAll( newTableNames );

    for ( TableConfig eachOldTable : oldConfig.getHubTables() ) {
      if ( removedTables.contains( eachOldTable.getTableName() ) ) continue;
      TableConfig newHubTable = newConfig.getHubTableWithName( eachOldTable.getTableName() );

      // Every old column name is collected first, so the second loop can find columns that exist
      // only in the new table. With old B(x,y) and new B(x,z), the entry for B becomes [Removed y,
      // Added z], with removals listed before additions.
      Set<String>   oldColumnNames = new HashSet<>();

      for ( ColumnInfo oldColumn : eachOldTable.getDataColumns() ) {
        oldColumnNames.add( oldColumn.getName() );
        // An old column with no same-named new column yields null here, so it is recorded as
        // ColumnDiff(old, null), which is a removal.
        ColumnInfo newColumn = newHubTable.getDataColumnWithName( oldColumn.getName() ).orElse( null );
        if ( !columnsAreExactlyEqual( oldColumn, newColumn ) ) {
          List<ColumnDiff> columnDiffs = columnDifferencesByTable.computeIfAbsent( eachOldTable.getTableName(),
                                                                                   k->new ArrayList<>() );
          columnDiffs.add( new ColumnDiff( oldColumn, newColumn ) );
        }
      }

      // Columns present only in the new table
      for ( ColumnInfo newColumn : newHubTable.getDataColumns() ) {
        if ( !oldColumnNames.contains( newColumn.getName() ) ) {
          List<ColumnDiff> columnDiffs = columnDifferencesByTable.computeIfAbsent( eachOldTable.getTableName(),
                                                                                   k->new ArrayList<>() );
          columnDiffs.add( new ColumnDiff( null, newColumn ) );
        }
      }
    }

   }

  /**
   * Returns false when either side is null, so a missing column always counts as a difference;
   * otherwise it relies on ColumnInfo.equals.
   */
  private boolean columnsAreExactlyEqual( ColumnInfo oldColumn,
                                          ColumnInfo newColumn ) {
    return oldColumn != null && newColumn != null && oldColumn.equals( newColumn );
  }

  /**
   * One column change: a null oldColumn means the column was added, a null newColumn means it was
   * removed, and both set means it changed.
   */
  public static final class ColumnDiff {
    @Nullable public final ColumnInfo oldColumn;
    @Nullable public final ColumnInfo newColumn;

    public ColumnDiff( @Nullable ColumnInfo oldColumn, @Nullable ColumnInfo newColumn ) {
      this.oldColumn = oldColumn;
      this.newColumn = newColumn;
    }

    @Override
    public String toString() {
      if ( oldColumn==null ) return "Added " + newColumn;
      else if ( newColumn==null ) return "Removed " + oldColumn;
      else return "Changes to " + oldColumn.getName();
    }
  }

 }
