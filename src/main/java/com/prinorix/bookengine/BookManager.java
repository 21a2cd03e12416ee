/*
 * Eagerly created singleton whose native methods check for and delete downloaded books.
 */
package com.prinorix.bookengine;

public class BookManager {
	
	private static BookManager sBookManager = new BookManager();
	
	private BookManager() {
		
	}
	
	public static BookManager getInstance() {
		return sBookManager;
	}
	
	public native void deleteBook(String bookID);
	
	public native void deleteAllBooks();
	
	public native boolean isBookDownloaded(String bookID);
}
