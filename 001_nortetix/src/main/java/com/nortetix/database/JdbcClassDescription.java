/*
 * Builds, by reflection on an entity class, the column, key, join and relationship metadata used
 * to generate SQL for that class, and writes SELECT column lists, INSERT column lists and
 * FROM/JOIN clauses from it. The constructor does all the analysis once: it walks the fields of
 * the class and its superclasses, sorts @Column fields into key, writeable and select lists, and
 * collects @Relationship fields. It also flattens each to-one relationship into extra select
 * columns plus a left join. The append methods then use database metadata, fetched on first use
 * and cached per instance, to decide quoting and alias qualification.
 */
package com.nortetix.database;

import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class JdbcClassDescription  {

    private static final Logger log = Logger.getLogger(JdbcClassDescription.class.getName());

    /**
     * Column lookup by name: own columns by column name, related to-one columns both by
     * alias-qualified name and by plain name, with own columns winning a plain-name clash.
     */
    private final Map<String, ColumnInfo> columnsByName;


    /**
     * Non-key columns that are not read-only and have no sql expression; same order as
     * insertFields, since both are filled in the same step.
     */
    private final  Collection<ColumnInfo> writeableColumns;


    private final  Collection<String> insertFields;


    /**
     * Primary key columns first, then every other own column, then the columns of to-one targets;
     * appendSelectFields emits them in this order.
     */
    private final  Collection<ColumnInfo> selectFields;


    private final  Collection<Field> relationships;


    private final  String tableName;


    private final  Class<?> theClass;


    private final  Collection<ColumnInfo> idFields;


    private final List<Join> joins;

    private boolean hasGeneratedPrimaryKey;

    /**
     * The next three fields cache database metadata; null means not yet fetched.
     */
    private String identifierQuoteString = null;
    private CaseInsensitiveMap<ColumnInfo> columnsByAttribute;
    private String tableAlias;
    private Boolean supportsColumnAliasing, supportsOuterJoins;

    /**
     *
     * @param forClass The class for which to construct a description
     * @throws IllegalStateException if forClass does not have a @Column-annotated primary key
     */
    public@SuppressWarnings("ConstantConditions")<T>JdbcClassDescription(Class<T>forClass){
        if(forClass==null)throw new IllegalArgumentException("The class cannot be null.");
        theClass=forClass;

        Table t=forClass.getAnnotation(Table.class);
        // An empty or absent @Table name falls back to the simple class name, e.g. class Car gives
        // table and alias "Car".
        tableName=t==null||StringUtils.isEmpty(t.tableName())?forClass.getSimpleName():t.tableName();
        tableAlias=tableName;
        // Subclass fields come before superclass fields, which fixes the order of all lists built
        // below.
        Collection<Field>fields=getFieldsDeep(forClass);

        Collection<ColumnInfo>tempIdColumns=new LinkedList<ColumnInfo>();

        Map<Field,ColumnInfo>tempColumnsByField=new LinkedHashMap<Field,ColumnInfo>();

        Map<String,ColumnInfo>tempColumnsByName=new LinkedHashMap<String,ColumnInfo>();

        Collection<ColumnInfo>tempWriteableColumns=new LinkedList<ColumnInfo>();

        Collection<String>tempInsertFields=new LinkedList<String>();

        Collection<ColumnInfo>tempSelectFieldsNonPk=new LinkedList<ColumnInfo>();
        Collection<Field>tempRelationships=new LinkedList<Field>();

        List<Join>tempJoins=new LinkedList<Join>();

        List<Field>toOneAnnotatedFields=new LinkedList<Field>();

        Joins joins=theClass.getAnnotation(Joins.class);
        Map<String,Join>joinsByAlias=new HashMap<String, Join>(1);


        // Indexing joins by alias lets @Column(relatedTable=...) be checked against the declared
        // joins below.
        if(joins!=null)
            for(Join eachJoin:joins.value()){
                joinsByAlias.put(eachJoin.tableAlias(),eachJoin);
                tempJoins.add(eachJoin);
            }


        for(Field f:fields){
            Column c = f.getAnnotation(Column.class);
            if(c==null){
                Relationship r=f.getAnnotation(Relationship.class);
                if(r==null)continue;

                // Non-public relationship fields must be accessible to be set reflectively later.
                f.setAccessible(true);

                //If it is not a RelationshipValue, it could be a Collection.

                if(! RelationshipValue.class.isAssignableFrom(f.getType())){

                    // A field whose type is itself a @Table entity is treated as a to-one
                    // relationship and flattened after this loop; any other type that is neither a
                    // RelationshipValue nor a Collection is rejected.
                    if(f.getType().getAnnotation(Table.class)!=null){
                        toOneAnnotatedFields.add(f);
                        // Puts this partly built description into the shared ObjectStore map
                        // before the related class's store is loaded.
                        ObjectStore.classDescriptions.put(theClass,this);
                        //force preload of the description for what will be the other side of the relationship.
                        ObjectStoreFactory.getInstance().forClass(f.getType());
                    }
                    else if(!Collection.class.isAssignableFrom(f.getType()))
                        throw new IllegalStateException(f.getDeclaringClass().getName()+"."+f.getName()+" (" + f.getDeclaringClass() + ")  declared type is not a supported type. Consider declaring the type explicitly as a RelationshipValue implementation such as DeferredFetch.");
                }
                tempRelationships.add(f);
                continue;
            }
            f.setAccessible(true);

            String tableAlias;
            // A column mapped to another table must name an alias declared in @Joins, otherwise
            // construction fails with an example annotation in the message.
            if(!StringUtils.isEmpty(c.relatedTable())){
                tableAlias=c.relatedTable();
                if(!joinsByAlias.containsKey(tableAlias))
                    throw new IllegalStateException("No join specified for table alias `"+tableAlias+"` in "+f+". Define a @Joins annotation for "+theClass.getName()+" e.g. `@Joins(@Join(tableName = \"target_table_name\", tableAlias = \""+tableAlias+ "\", foreignKey = \"my_foreign_key\", primaryKeyInTarget = \"id\"))`");

            }else tableAlias=this.tableAlias;
            ColumnInfo columnInfo=new ColumnInfo(f,c,tableAlias,null);
            if(c.isPrimaryKey()){
                tempIdColumns.add(columnInfo);
                // A supplier other than the NULL_SUPPLIER marker class means key values are
                // generated.
                if(c.supplier()!=null&&c.supplier()!= Column.NULL_SUPPLIER.class)
                    hasGeneratedPrimaryKey=true;
            }
            else if(!c.isReadOnly()&&StringUtils.isEmpty(c.sql())){
               // Read-only columns and sql-expression columns are selected but never written or
               // inserted.
               tempWriteableColumns.add(columnInfo);
                tempInsertFields.add(columnInfo.getColumnName());
            }

            tempColumnsByField.put(f,columnInfo);
            tempColumnsByName.put(columnInfo.getColumnName(), columnInfo);

            if(!c.isPrimaryKey())
                tempSelectFieldsNonPk.add(columnInfo);

        }
        //Now process all the to-1 relationships to flatten the objects.
        for(int i = 0;i< toOneAnnotatedFields.size();i++){
            Field toOneField=toOneAnnotatedFields.get(i);
            Class other=toOneField.getType();
            Table otherTable=(Table)other.getAnnotation(Table.class);

            Relationship toOneRel=toOneField.getAnnotation(Relationship.class);
            // Without an explicit alias the join alias is "r" plus the field's position among
            // to-one fields, e.g. the second such field gets "r1".
            String otherTableAlias=!StringUtils.isEmpty(toOneRel.alias())?toOneRel.alias():"r"+i;
            String foreignKey=toOneRel.foreignKey();
            // An unknown foreign key is only a warning; values containing '(' are taken as
            // expressions and not warned about.
            if(!tempColumnsByName.containsKey(foreignKey)) {
                if(foreignKey.indexOf('(')==-1)
                    log.log(Level.WARNING,"Unknown/unspecified foreign key column '"+foreignKey+"' in "+this+ " relationship '"+toOneField.getName()+"'");
            }
            String primaryKeyInTarget=toOneRel.primaryKeyInTarget();

            for(Field otherField:getFieldsDeep(other)){

                Column c=otherField.getAnnotation(Column.class);
                if(c==null) continue;
                otherField.setAccessible(true);

                ColumnInfo columnInfo=new ColumnInfo(otherField,c,otherTableAlias,toOneField);
                //Register the related column under its alias-qualified name
               tempColumnsByName.put(columnInfo.getColumnNameWithAlias(),columnInfo);

                //in case somebody names a column the same as a column in our class, we'll still find the real thing
               tempColumnsByName.putIfAbsent(columnInfo.getColumnName(),columnInfo);
                tempSelectFieldsNonPk.add(columnInfo);

                // Only when the relationship does not name the target key: the first key column
                // found supplies it (column name, else field name) and a second key column throws.
                if(c.isPrimaryKey()&&StringUtils.isEmpty(toOneRel.primaryKeyInTarget()))
                    if(StringUtils.isEmpty(primaryKeyInTarget)){
                        primaryKeyInTarget=c.columnName();
                        if(StringUtils.isEmpty(primaryKeyInTarget)){
                            primaryKeyInTarget=otherField.getName();
                        }
                    }
                    else
                        throw new IllegalStateException("Cannot have a to-one relationship to an entity with multiple primary keys.");



            }
            // The target table name follows the same fallback as this class's own name.
            String otherTableName=otherTable==null||StringUtils.isEmpty(otherTable.tableName())?other.getSimpleName():otherTable.tableName();

            // Synthesized joins link this table's foreign key to the target key under the chosen
            // alias.
            tempJoins.add(new JoinImpl(otherTableName, otherTableAlias, foreignKey, primaryKeyInTarget,toOneRel.additionalQualifier()));

        }

        // getMethods covers public methods including inherited ones.
        checkForMethodLevelAttributes(forClass);

        // The key check is skipped only when @Table is present and disables it.
        boolean pkCheck=t==null||t.doCheckForPrimaryKey();
        if(pkCheck)
        if(tempIdColumns.isEmpty()){
            throw new IllegalStateException("There is no primary key column specified in class "+forClass);

        }

        Collection<ColumnInfo> tmpSelectFieldsAll= new LinkedList<ColumnInfo>();
        //Primary key fields come first, followed by the non-pk fields.
        for(ColumnInfo eachPk:tempIdColumns)
            tmpSelectFieldsAll.add(eachPk);


        tmpSelectFieldsAll.addAll(tempSelectFieldsNonPk);


        writeableColumns=Collections.unmodifiableCollection(tempWriteableColumns);


        insertFields=Collections.unmodifiableCollection(tempInsertFields);


        selectFields=Collections.unmodifiableCollection(tmpSelectFieldsAll);

        columnsByName=Collections.unmodifiableMap(tempColumnsByName);

        idFields=Collections.unmodifiableCollection(tempIdColumns);

        relationships=Collections.unmodifiableCollection(tempRelationships);

        this.joins=tempJoins;
    }

    /**
     * Gets all the fields from the class, as well as its superclasses.
     * @param forClass the class whose fields are collected
     * @return a non-null Collection with the field data
     */
    @org.jetbrains.annotations.NotNull
    private Collection<Field> getFieldsDeep(Class forClass) {
        Collection<Field> fields = new LinkedList<Field>();

        Class<?> currentClass = forClass;
        // Loops up to and including Object; static and private fields are included, and
        // non-annotated ones are ignored by the caller.
        do {
            fields.addAll(Arrays.asList(currentClass.getDeclaredFields()));
            currentClass = currentClass.getSuperclass();
        } while (currentClass != null);
        return fields;
    }

    /**
     * Return true if this object has a primary key column with a supplier set.
     *
     * @return true if and only if a primary key field in theClass declares a {@link com.nortetix.database.Column#supplier()}
     */
    public boolean hasGeneratedPrimaryKey(){
        return hasGeneratedPrimaryKey;
    }

    private void checkForMethodLevelAttributes(final Class forClass) {
        // Method-level @Column annotations are rejected so they are not silently ignored.
        for(Method eachMethod:forClass.getMethods())
            if(eachMethod.getAnnotation(Column.class)!=null)
                throw new IllegalStateException(eachMethod+" declares a method-level @Column annotation, when only field-level annotations are supported");
    }

    public String toString(){
        return theClass.toString();
    }

    public Map<String,ColumnInfo> getColumnsByName(){
        return this.columnsByName;
    }

    public Map<String,ColumnInfo> getColumnsByAttribute(){
        // Built on first call and cached; keyed case-insensitively by Java field name and limited
        // to fields declared directly in theClass, so superclass fields and related to-one columns
        // are excluded.
        if(columnsByAttribute==null) {
            CaseInsensitiveMap<ColumnInfo> result=new CaseInsensitiveMap<>(columnsByName.size());
            for(ColumnInfo columnInfo:getColumnsByName().values())
                if(columnInfo.getField().getDeclaringClass()==theClass)
                    result.put(columnInfo.getField().getName(),columnInfo);

            columnsByAttribute=result;
        }
        return columnsByAttribute;
    }

    public Collection<ColumnInfo> getSelectFields() {

        return this.selectFields;
    }



    public Collection<ColumnInfo> getWriteableColumns() {

        return this.writeableColumns;
    }


    public Collection<Field> getRelationships(){
        return this.relationships;
    }



    public String getTableName() {
        return this.tableName;
    }

    public Collection<ColumnInfo> getIdFields() {

        return  this.idFields;
    }

    /**
     * With one key field the raw value is returned, possibly null; with several, an unmodifiable
     * map of field name to non-null value, or null when all are null, e.g. {orderId=5} if lineNo
     * is null.
     */
    public Object getIdForObject(Object o) {
        try {
            //Optimize for the most common use case which is to get the one-field pk value and have the pk be an object and
            //not a map
            if(idFields.size()==1) {
                ColumnInfo idColumn = idFields.iterator().next();
                return idColumn.getField().get(o);
            }

            Map<String,Object> result=new HashMap<String,Object>(idFields.size());
            for(ColumnInfo eachPk:idFields) {
                Object value=eachPk.getField().get(o);
                if(value!=null)
                    result.put(eachPk.getField().getName(),value);

            }

            return result.isEmpty()?null:Collections.unmodifiableMap(result);
        }
        catch(IllegalAccessException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * An sql-expression column is wrapped in parentheses with every '@' replaced by the column's
     * table alias, e.g. "@.price*2" on Car gives "(Car.price*2)", on a to-one target "(r0.price*2)".
     * Column names are left unqualified when there are no relationships or joins, or when outer
     * joins are unsupported. An empty select list gives "*".
     */
    void appendSelectFields(final DatabaseManager db, final StringBuilder sql) throws SQLException {
        if(db==null)
           throw new IllegalArgumentException("db must not be null.");
        if(sql==null)
            throw new IllegalArgumentException("sql must not be null.");

        String quote=getIdentifierQuoteString(db);
        boolean needsComma=false;
        boolean noRels=relationships.isEmpty()&&joins.isEmpty();
        for(ColumnInfo eachField:selectFields){
            if(needsComma) sql.append(", ");
            needsComma=true;

            // getSql is read as non-null here; an empty string marks an ordinary column.
            if(!eachField.getSql().isEmpty())
                sql.append('(').append(eachField.getSql().replace("@",eachField.getTableAlias())).append(')');
            else if(noRels || !supportsOuterJoins(db))
                sql.append(quote).append(eachField.getColumnName()).append(quote);
            else
                sql.append(eachField.getTableAlias()).append('.').append(quote).append(eachField.getColumnName()).append(quote);
        }
        // needsComma is still false only when selectFields was empty.
        if(!needsComma)
            sql.append("*");
    }

    /**
     * Fetched from a freshly opened connection's metadata on the first call, then cached for this
     * description.
     */
    boolean supportsColumnAliasing(final DatabaseManager db) throws SQLException {
        if(supportsColumnAliasing==null)
            supportsColumnAliasing=db.openConnection().getMetaData().supportsColumnAliasing();

        return supportsColumnAliasing;
    }

    boolean supportsOuterJoins(final DatabaseManager db) throws SQLException {

        if(supportsOuterJoins==null)
            supportsOuterJoins=db.openConnection().getMetaData().supportsOuterJoins();

        return supportsOuterJoins;
    }

    String getIdentifierQuoteString(DatabaseManager db) throws SQLException {
        if(identifierQuoteString==null)
            identifierQuoteString=db.openConnection().getMetaData().getIdentifierQuoteString();

        return identifierQuoteString;

    }

    /**
     * Emits quoted insert column names separated by a bare comma, e.g. "a","b" with quote '"';
     * writes nothing when there are no insertable columns.
     */
    @SuppressWarnings("UnusedDeclaration")
    void appendInsertFields(final DatabaseManager db, final StringBuilder sql) throws SQLException {
        String quote=getIdentifierQuoteString(db);
        boolean needsComma=false;

        for(String eachField:insertFields){
            if(needsComma) sql.append(",");
            needsComma=true;
            sql.append(quote).append(eachField).append(quote);

        }
    }

    public ColumnInfo getSingleIdColumn() {
        // Throws for entities without a key column as well as for composite keys.
        if(idFields.size()!=1)
            throw new IllegalStateException("This method can only be called on entities with a single primary key");
        return idFields.iterator().next();
    }

    /**
     * The table alias is written only when outer joins are supported, to match the qualified
     * select fields. Aliases are not quoted. With quote '"' this gives, e.g., "Car" Car
     * Left JOIN "owners" o ON Car."ownerId"=o."id".
     */
    public void appendTables(StringBuilder sql, String quote, DatabaseManager db) throws SQLException {
        sql.append(quote).append(getTableName()).append(quote);
        if(supportsOuterJoins(db))
            sql.append(" "+tableAlias);



        // Each join is always emitted with its type, quoted table name and unquoted alias.
        for(Join join:joins){
            sql.append(" ").append(join.joinType()).append(" JOIN ");

            sql.append(quote).append(join.tableName()).append(quote).append(" ").append(join.tableAlias()).append(" ON ");

            // A foreign key containing '(' is written verbatim as an expression; otherwise it is
            // qualified with this table's alias and quoted.
            if(!join.foreignKey().contains("("))
                sql.append(tableAlias).append(".").append(quote).append(join.foreignKey()).append(quote);
            else
                sql.append(join.foreignKey());

            sql.append("=")
                    .append(join.tableAlias()).append(".").append(quote).append(join.primaryKeyInTarget()).append(quote).append(" ");

            // An additional qualifier becomes an extra AND condition on the join, e.g. "AND
            // active=0".
            if(!StringUtils.isEmpty(join.additionalQualifier()))
                sql.append("AND ").append(join.additionalQualifier()).append(" ");
        }
    }

    /**
     * When this returns true, the Select statement looks something like
     *     select table1.column1, table2.column2 from table1 join table2 on ....
     *
     *     When this returns false, the select fields are not qualified with table aliases.
     *
     * @param db The database manager that knows about it
     * @return true if the SQL statement should use fully qualified fields.
     */
    public boolean supportsFullyQualifiedFields(DatabaseManager db) throws SQLException {
        // Mirrors the condition appendSelectFields uses to qualify columns with table aliases.
        return supportsOuterJoins(db);
    }

    /**
     * Join built in code for to-one relationships; always a left join, with a null additional
     * qualifier stored as an empty string.
     */
    static final class JoinImpl implements Join{

        private final String tableName;
        private final  String tableAlias;
        private final  String foreignKey;
        private final  String primaryKeyInTarget;
        private final String additionalQualifier;

        @Override
        @org.jetbrains.annotations.NotNull
        public String tableName() {
            return tableName;
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public String tableAlias() {
            return tableAlias;
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public String foreignKey() {
            return foreignKey;
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public String primaryKeyInTarget() {
            return primaryKeyInTarget;
        }

        @Override
        public String additionalQualifier() {
            return additionalQualifier;
        }

        @Override
        public JoinType joinType(){
            return JoinType.Left;
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return null;
        }

        public JoinImpl(@org.jetbrains.annotations.NotNull String tableName, @org.jetbrains.annotations.NotNull String tableAlias, @org.jetbrains.annotations.NotNull String foreignKey, @org.jetbrains.annotations.NotNull String primaryKeyInTarget, String additionalQualifier) {
            this.tableName = tableName;
            this.tableAlias = tableAlias;
            this.foreignKey = foreignKey;
            this.primaryKeyInTarget = primaryKeyInTarget;
            this.additionalQualifier = additionalQualifier==null?"":additionalQualifier;
        }
    }
}
