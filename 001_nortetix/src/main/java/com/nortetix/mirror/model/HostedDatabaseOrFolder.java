/*
 * Models a tree of hosted databases and folders for a Swing tree view, with folders as inner nodes
 * and database files as leaves carrying a size. A root from createRoot is filled by calling
 * getOrCreate with slash-separated folder paths and then addChild on the returned folder. Both of
 * those set each new node's parent, which getTreePath walks upward. findRecursive searches the
 * tree for a database name and returns that path for selection. Jackson writes children but not
 * the parent link, and restores parents through the managed/back reference pair.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HostedDatabaseOrFolder implements TreeNode, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Mutable list so getOrCreate and addChild can append; it is null only after the private
	 * constructor, and the TreeNode methods treat null as no children.
	 */
	private List<HostedDatabaseOrFolder> children = new ArrayList<>();
	private final boolean isFolder;
	private final long size;
	@Nullable private HostedDatabaseOrFolder parent;

	public HostedDatabaseOrFolder( @JsonProperty( "name" ) @NotNull final String name, @JsonProperty( "folder" ) final boolean folder, @JsonProperty( "size" ) final Long size ) {
		this.name = name;
		this.isFolder = folder;
		// A size missing from the JSON becomes 0.
		this.size = size == null ? 0 : size;
	}

	private HostedDatabaseOrFolder() {
		this.name = null;
		this.children = null;
		this.isFolder = false;
		this.size = 0;
		this.parent = null;
	}

	public static HostedDatabaseOrFolder createRoot( String name ) {
		return new HostedDatabaseOrFolder( name, true, 0L );
	}

	@Override
	@JsonIgnore
	public Enumeration<HostedDatabaseOrFolder> children() {
		return Collections.enumeration( children == null ? Collections.emptyList() : children );
	}

	@JsonManagedReference
	@JsonProperty( "children" )
	public List<HostedDatabaseOrFolder> getChildren() {
		return children;
	}

	public void setChildren( List<HostedDatabaseOrFolder> children ) {
		this.children = children;
	}

	@Override
	public boolean getAllowsChildren() {
		return isFolder;
	}

	@Override
	public boolean isLeaf() {
		return !isFolder;
	}

	@Override
	@JsonIgnore
	public TreeNode getChildAt( final int childIndex ) {
		return children == null ? null : children.get( childIndex );
	}

	@Override
	@JsonIgnore
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	@JsonIgnore
	public int getIndex( final TreeNode node ) {
		HostedDatabaseOrFolder typesafeNode = (HostedDatabaseOrFolder) node;
		// indexOf relies on equals, which compares only name, folder flag and size, so the first
		// equal child is reported.
		return children == null ? -1 : children.indexOf( typesafeNode );
	}

	@Override
	@JsonBackReference
	public TreeNode getParent() {
		return parent;
	}

	public void setParent( HostedDatabaseOrFolder parent ) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	@JsonProperty( "folder" )
	public boolean isFolder() {
		return isFolder;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Splits on the first slash and recurses: "a/b" resolves "a" on this node, then "b" on that
	 * result. A leading slash is skipped and an empty path returns this. Each missing segment
	 * becomes an empty folder, and an existing child is matched by name alone.
	 */
	@JsonIgnore
	@NotNull
	public HostedDatabaseOrFolder getOrCreate( final String relativePath ) {
		assert isFolder;
		if ( relativePath.isEmpty() ) {
			return this;
		}
		final int index = relativePath.indexOf( '/' );
		if ( index == 0 ) {
			return getOrCreate( relativePath.substring( 1 ) );
		}
		if ( index == -1 ) {
			for ( HostedDatabaseOrFolder eachChild : children ) {
				if ( eachChild.getName().equals( relativePath ) ) {
					return eachChild;
				}
			}
			final HostedDatabaseOrFolder newChild = new HostedDatabaseOrFolder( relativePath, true, 0L );
			newChild.setParent( this );
			children.add( newChild );
			return newChild;
		}
		return getOrCreate( relativePath.substring( 0, index ) ).getOrCreate( relativePath.substring( index + 1 ) );
	}

	/**
	 * Adds a leaf database entry without checking for an existing child of the same name.
	 */
	public void addChild( final String name, final Long size ) {
		assert isFolder;
		HostedDatabaseOrFolder folder = new HostedDatabaseOrFolder( name, false, size );
		folder.setParent( this );
		children.add( folder );
	}

	@Override
	public String toString() {
		return "HostedDatabaseOrFolder{" +
				"name='" + name + '\'' +
				", isFolder=" + isFolder +
				'}';
	}

	/**
	 * Searches depth-first in child order and returns the first leaf whose name without extension
	 * equals dbName, e.g. "Sales.fmp12" matches "Sales"; folder names themselves are never
	 * compared.
	 */
	public TreePath findRecursive( final String dbName ) {
		TreePath result = null;
		for ( HostedDatabaseOrFolder eachChild : children ) {
			if ( eachChild.isFolder() ) {
				result = eachChild.findRecursive( dbName );
			} else {
				if ( eachChild.getNameWithoutExtension().equals( dbName ) ) {
					result = eachChild.getTreePath();
				}
			}
			if ( result != null ) {
				return result;
			}
		}
		return null;
	}

	@JsonIgnore
	public String getNameWithoutExtension() {
		// Cuts at the last dot, so "a.b.fmp12" becomes "a.b"; a name without a dot is returned
		// whole.
		final int index = name.lastIndexOf( '.' );
		return index == -1 ? name : name.substring( 0, index );
	}

	@JsonIgnore
	public TreePath getTreePath() {
		return parent == null ? new TreePath( this ) : parent.getTreePath().pathByAddingChild( this );
	}

	/**
	 * Parent and children are ignored, so same-named leaves of equal size in different folders
	 * compare equal.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;

		if ( o == null || getClass() != o.getClass() ) return false;

		HostedDatabaseOrFolder that = (HostedDatabaseOrFolder) o;

		return isFolder == that.isFolder && size == that.size && Objects.equals( name, that.name );
	}

	@Override
	public int hashCode() {
		return Objects.hash( name, isFolder, size );
	}
}
