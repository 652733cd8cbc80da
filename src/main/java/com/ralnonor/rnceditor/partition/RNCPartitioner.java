package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCNode;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension;
import org.eclipse.jface.text.IDocumentPartitionerExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Partitions an RNC document. The partitions are RNCNode positions kept in the document's
 * category "com.ralnonor.partition_category", in document order, where the editor reads them for
 * its tree. Text between them (whitespace) has the default type.
 */
public class RNCPartitioner implements IDocumentPartitioner, IDocumentPartitionerExtension, IDocumentPartitionerExtension2 {

	private static final String CATEGORY = "com.ralnonor.partition_category";

	private IPartitionTokenScanner fScanner;
	private String[] fLegalTypes;
	private IDocument fDocument;
	private DefaultPositionUpdater fUpdater = new DefaultPositionUpdater( CATEGORY );

	public RNCPartitioner( IPartitionTokenScanner scanner, String[] legalContentTypes ) {
		fScanner = scanner;
		fLegalTypes = legalContentTypes;
	}

	/**
	 * Starts the category afresh, dropping the positions of a partitioner this one replaces, and
	 * partitions the whole text.
	 */
	public void connect( IDocument document ) {
		fDocument = document;
		try {
			if ( document.containsPositionCategory( CATEGORY ) ) document.removePositionCategory( CATEGORY );
		} catch ( BadPositionCategoryException e ) {
			// not there
		}
		document.addPositionCategory( CATEGORY );
		rescan( 0, 0 );
	}

	public void disconnect() {
		try {
			if ( fDocument != null && fDocument.containsPositionCategory( CATEGORY ) )
				fDocument.removePositionCategory( CATEGORY );
		} catch ( BadPositionCategoryException e ) {
			// gone already
		}
		fDocument = null;
	}

	public void documentAboutToBeChanged( DocumentEvent event ) {
	}

	public boolean documentChanged( DocumentEvent event ) {
		return documentChanged2( event ) != null;
	}

	public IRegion documentChanged2( DocumentEvent event ) {
		if ( fDocument == null ) return null;
		int offset = event.getOffset();
		int end = offset + ( event.getText() == null ? 0 : event.getText().length() );
		if ( !fDocument.containsPositionCategory( CATEGORY ) ) {
			fDocument.addPositionCategory( CATEGORY );
			return rescan( 0, 0 );
		}
		fUpdater.update( event );
		return rescan( offset, end );
	}

	private Position[] getPositions() {
		try {
			return ( fDocument == null ) ? new Position[0] : fDocument.getPositions( CATEGORY );
		} catch ( BadPositionCategoryException e ) {
			return new Position[0];
		}
	}

	/**
	 * Scans again from the partition before the edit [offset, end) until the scan meets an old
	 * partition after the edit again. Unchanged partitions keep their nodes. Answers the region
	 * whose partitions changed, or null.
	 */
	private IRegion rescan( int offset, int end ) {
		try {
			// the updater leaves deleted positions in place: drop them
			Position[] old = getPositions();
			List kept = new ArrayList();
			for ( int k = 0; k < old.length; k++ ) {
				if ( old[k].isDeleted() ) fDocument.removePosition( CATEGORY, old[k] );
				else kept.add( old[k] );
			}
			Position[] ps = (Position[])kept.toArray( new Position[kept.size()] );
			int i = 0;
			while ( i < ps.length && ps[i].getOffset() + ps[i].getLength() < offset ) i++;
			// a partition may have stopped short of the edit: the longest run of partitions one
			// token can take in is three ("include 'x'", "inherit", "=" before a name)
			i = Math.max( 0, i - 3 );
			int start = ( i < ps.length ) ? Math.min( ps[i].getOffset(), offset ) : offset;
			int changed = -1;
			int changedEnd = start;
			int docLength = fDocument.getLength();
			fScanner.setRange( fDocument, start, docLength - start );
			while ( true ) {
				IToken token = fScanner.nextToken();
				if ( token.isEOF() ) break;
				Object data = token.getData();
				if ( !( data instanceof String ) || !isLegal( (String)data ) ) continue;
				String type = (String)data;
				int off = fScanner.getTokenOffset();
				int len = fScanner.getTokenLength();
				while ( i < ps.length && ps[i].getOffset() < off ) {
					if ( changed < 0 ) changed = ps[i].getOffset();
					fDocument.removePosition( CATEGORY, ps[i++] );
				}
				if ( i < ps.length && ps[i].getOffset() == off && ps[i].getLength() == len
					&& ( (RNCNode)ps[i] ).getType() == type ) {
					// the same partition as before
					i++;
					if ( off >= end ) break;
					continue;
				}
				fDocument.addPosition( CATEGORY, new RNCNode( off, len, type, fDocument ) );
				if ( changed < 0 ) changed = off;
				changedEnd = off + len;
			}
			// at the end of the text: what is left of the old partitions goes
			if ( fScanner.getTokenOffset() >= docLength ) {
				for ( ; i < ps.length; i++ ) {
					if ( changed < 0 ) changed = ps[i].getOffset();
					fDocument.removePosition( CATEGORY, ps[i] );
				}
			}
			if ( changed < 0 ) return null;
			return new Region( changed, Math.max( Math.max( changedEnd, end ) - changed, 0 ) );
		} catch ( BadLocationException e ) {
			XMLPlugin.log( e );
		} catch ( BadPositionCategoryException e ) {
			XMLPlugin.log( e );
		}
		return null;
	}

	private boolean isLegal( String type ) {
		for ( int i = 0; i < fLegalTypes.length; i++ ) {
			if ( fLegalTypes[i] == type ) return true;
		}
		return false;
	}

	public String[] getLegalContentTypes() {
		return (String[])fLegalTypes.clone();
	}

	public String getContentType( int offset ) {
		return getPartition( offset ).getType();
	}

	/** The partition holding offset, or the default-type gap around it. */
	public ITypedRegion getPartition( int offset ) {
		Position[] ps = getPositions();
		int gapStart = 0;
		for ( int i = 0; i < ps.length; i++ ) {
			Position p = ps[i];
			if ( p.getOffset() > offset ) return new TypedRegion( gapStart, p.getOffset() - gapStart, IDocument.DEFAULT_CONTENT_TYPE );
			if ( offset < p.getOffset() + p.getLength() ) return new TypedRegion( p.getOffset(), p.getLength(), ( (RNCNode)p ).getType() );
			gapStart = p.getOffset() + p.getLength();
		}
		int docLength = ( fDocument == null ) ? 0 : fDocument.getLength();
		return new TypedRegion( gapStart, Math.max( docLength - gapStart, 0 ), IDocument.DEFAULT_CONTENT_TYPE );
	}

	public ITypedRegion[] computePartitioning( int offset, int length ) {
		List list = new ArrayList();
		int end = offset + length;
		int gapStart = 0;
		Position[] ps = getPositions();
		for ( int i = 0; i <= ps.length; i++ ) {
			int pOff = ( i < ps.length ) ? ps[i].getOffset() : Math.max( end, gapStart );
			// the gap before partition i, clipped to the range
			int s = Math.max( gapStart, offset ), e = Math.min( pOff, end );
			if ( s < e ) list.add( new TypedRegion( s, e - s, IDocument.DEFAULT_CONTENT_TYPE ) );
			if ( i == ps.length || pOff >= end ) break;
			int pEnd = pOff + ps[i].getLength();
			s = Math.max( pOff, offset );
			e = Math.min( pEnd, end );
			if ( s < e ) list.add( new TypedRegion( s, e - s, ( (RNCNode)ps[i] ).getType() ) );
			gapStart = pEnd;
		}
		return (ITypedRegion[])list.toArray( new ITypedRegion[list.size()] );
	}

	public String[] getManagingPositionCategories() {
		return new String[] { CATEGORY };
	}

	public String getContentType( int offset, boolean preferOpenPartitions ) {
		return getContentType( offset );
	}

	public ITypedRegion getPartition( int offset, boolean preferOpenPartitions ) {
		return getPartition( offset );
	}

	public ITypedRegion[] computePartitioning( int offset, int length, boolean includeZeroLengthPartitions ) {
		return computePartitioning( offset, length );
	}
}
