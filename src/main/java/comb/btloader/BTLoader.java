/*
 * Starts the desktop program: main builds one BTLoader, whose open creates a shell with a Login
 * composite covering it and then pumps SWT events until the shell is disposed. Tests call
 * createContents themselves and open the shell without entering this blocking loop.
 */
package comb.btloader;

import comb.btloader.data.BTLoaderData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BTLoader {
	protected Shell shell;
	public BTLoaderData btData;
	public Login login;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			BTLoader window = new BTLoader();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				// sleep waits for the next event when the queue is empty, so the loop does not
				// spin.
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setSize(566, 489);
		shell.setText("Comb Portal BT Loader");
		shell.setLayout(null);

		login = new Login(shell, SWT.NONE);
		// Login receives this window through its btLoader field before it is placed.
		login.btLoader = this;
		login.setBounds(0, 0, 550, 450);
	}
}
