/*
 * Drives the window that BTLoader builds through its real widgets, against a PortalServer started
 * once for the class and, for reading remotes, a python loader script started per test. Each test
 * gets a fresh shell from createContents, and the portal's command and assignment logs are emptied
 * first, so list positions count from that test's login. Helpers find widgets by searching child
 * composites recursively, read private fields of AssignRemote by reflection, and fire Selection
 * events directly. click counts the MessageBoxes a press opens by closing each with posted Enter
 * keys.
 */
package comb.btloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import portal.PortalServer;

/**
 * The jobs through the window that BTLoader builds, against the portal and loader stand-ins of stubs/.
 */
class BTLoaderTest {
	static PortalServer portal;
	BTLoader loader;

	@BeforeAll
	static void startPortal() throws Exception {
		portal = new PortalServer(Path.of("stubs/portal/portal.json"));
		// DEFAULT_PORT 8085 matches HttpUtil.DEFAULT_URL, so the screens reach this server when
		// portal.url is not set.
		portal.start(PortalServer.DEFAULT_PORT);
	}

	@AfterAll
	static void stopPortal() {
		portal.stop();
	}

	@BeforeEach
	void openWindow() {
		portal.commands.clear();
		portal.assignments.clear();
		loader = new BTLoader();
		// createContents is used instead of open, because open would block in its event loop until
		// the shell closed.
		loader.createContents();
		loader.shell.open();
	}

	@AfterEach
	void closeWindow() {
		loader.shell.dispose();
	}

	@Test
	void startShowsLoginScreen() {
		assertTrue(loader.login.isVisible());
		// pressLogin depends on this order: the first Text takes the user name, the second the
		// password.
		assertEquals(2, widgets(loader.login, Text.class).size());
		assertEquals(List.of("", "Username", "Password"), widgets(loader.login, CLabel.class).stream()
				.map(CLabel::getText).toList());
		button(loader.login, "Login");
	}

	@Test
	void loginShowsOrganisationsSortedIgnoringCase() throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		assertFalse(loader.login.isVisible());
		assertEquals(new Rectangle(0, 0, 550, 450), screen.getBounds());
		// Case is ignored, so "harbour View Apartments" sits between "Grange Court" and "Parkside
		// Estate".
		assertEquals(List.of("Grange Court", "harbour View Apartments", "Parkside Estate"),
				Arrays.asList(this.<Combo>field(screen, "cbOrg").getItems()));
	}

	@Test
	void loginRefusesEmptyFieldsAndWrongPassword() {
		// Each case shows one MessageBox. The two with an empty field never reach the portal, so
		// only the wrong password is logged in portal.commands.
		for (String[] user : new String[][] { { "", "anna123" }, { "anna", "" }, { "anna", "wrong" } }) {
			assertEquals(1, pressLogin(user[0], user[1]));
			assertTrue(loader.login.isVisible());
			// The shell still has only the login composite; no AssignRemote was added.
			assertEquals(1, loader.shell.getChildren().length);
		}
		assertEquals(List.of("logon_new-anna|wrong"), portal.commands);
	}

	@Test
	void allocationMethodShowsTenantGroupOnlyForTenant() throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		Control tenantGroup = field(screen, "grpTenentDetail");
		assertFalse(tenantGroup.isVisible());
		choose(field(screen, "cbAssign"), "Individual Tenant");
		assertTrue(tenantGroup.isVisible());
		choose(field(screen, "cbAssign"), "Remote Store");
		assertFalse(tenantGroup.isVisible());
	}

	@Test
	void searchShowsUnitAndTenantsOrUnitNotFound() throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		Composite tenantGroup = field(screen, "grpTenentDetail");
		Combo tenants = widgets(tenantGroup, Combo.class).get(0);
		CLabel unitDesc = widgets(tenantGroup, CLabel.class).get(1);
		choose(field(screen, "cbAssign"), "Individual Tenant");
		this.<Text>field(screen, "edUnitCode").setText("A12");
		// Without an organisation the search sends nothing, which is why the funit commands below
		// start at index 1.
		assertEquals(1, click(button(screen, "Search"))); // no organisation
		choose(field(screen, "cbOrg"), "Parkside Estate");
		assertEquals(0, click(button(screen, "Search")));
		assertEquals("Block A, flat 12", unitDesc.getText());
		assertEquals(List.of("Maria Lopez", "Tom Fischer"), Arrays.asList(tenants.getItems()));

		this.<Text>field(screen, "edUnitCode").setText("Z9");
		assertEquals(1, click(button(screen, "Search")));
		assertEquals("_", unitDesc.getText());
		assertEquals(0, tenants.getItemCount());
		// Index 0 holds the logon command; 2 is the id that the screen sends for Parkside Estate.
		assertEquals(List.of("funit-2|A12", "funit-2|Z9"), portal.commands.subList(1, 3));
	}

	@Test
	void assignRemoteToStore() throws Exception {
		AssignRemote screen = fillAssignment("Remote Store");
		assertEquals(1, click(button(screen, "Assign Remote")));
		// The portal answers and records the store assignment as JSON, with the organisation's id
		// from its data file.
		assertEquals("{\"orgId\":2,\"serial\":\"118699094\",\"remoteId\":\"R-1\"}",
				portal.assignments.get(0).toString());
	}

	@Test
	void assignRemoteToTenant() throws Exception {
		AssignRemote screen = fillAssignment("Individual Tenant");
		this.<Text>field(screen, "edUnitCode").setText("A12");
		click(button(screen, "Search"));
		choose(widgets(field(screen, "grpTenentDetail"), Combo.class).get(0), "Tom Fischer");
		assertEquals(1, click(button(screen, "Assign Remote")));
		// The tenant's personId (212) is sent in place of the organisation id.
		assertEquals("{\"personId\":212,\"serial\":\"118699094\",\"remoteId\":\"R-1\"}",
				portal.assignments.get(0).toString());
	}

	@Test
	void assignRemoteSendsNothingWhenSomethingIsMissing() throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		Button assign = button(screen, "Assign Remote");
		this.<Text>field(screen, "edRemoteId").setText("R-1");
		assertEquals(1, click(assign)); // no organisation
		choose(field(screen, "cbOrg"), "Parkside Estate");
		assertEquals(1, click(assign)); // no allocation method
		choose(field(screen, "cbAssign"), "Remote Store");
		assertEquals(1, click(assign)); // no serial number read
		this.<Text>field(screen, "edSerialNo").setText("118699094");
		choose(field(screen, "cbAssign"), "Individual Tenant");
		assertEquals(1, click(assign)); // no tenant
		choose(field(screen, "cbAssign"), "Remote Store");
		this.<Text>field(screen, "edRemoteId").setText("");
		assertEquals(1, click(assign)); // no remote id
		// All five refused presses sent nothing; the one command logged is the logon.
		assertEquals(1, portal.commands.size());
	}

	@Test
	void readRemoteShowsTheLoadersSerialNumber() throws Exception {
		Process device = startLoader("/dev/ttyUSB7", "118699094");
		try {
			AssignRemote screen = logIn("anna", "anna123");
			choose(field(screen, "cbPorts"), "/dev/ttyUSB7");
			choose(field(screen, "cbLoaderType"), "Nova Loader");
			assertEquals(0, click(button(screen, "Read Remote Details")));
			assertEquals("118699094", this.<Text>field(screen, "edSerialNo").getText());
		} finally {
			device.destroy();
		}
	}

	@Test
	void readRemoteWithoutFrameSaysRemoteNotFound() throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		Process device = startLoader("/dev/ttyUSB8");
		try {
			// This loader starts after login, so ".." is pressed before its port is chosen.
			click(button(screen, ".."));
			choose(field(screen, "cbPorts"), "/dev/ttyUSB8");
			Button read = button(screen, "Read Remote Details");
			// Without a frame from the loader, one message appears, the serial stays empty and the
			// button is enabled again.
			assertEquals(1, click(read));
			assertEquals("", this.<Text>field(screen, "edSerialNo").getText());
			assertTrue(read.isEnabled());
		} finally {
			device.destroy();
		}
	}

	/**
	 * Types the user's name and password and presses Login; returns how many MessageBoxes it opened.
	 */
	int pressLogin(String userName, String password) {
		List<Text> fields = widgets(loader.login, Text.class);
		fields.get(0).setText(userName);
		fields.get(1).setText(password);
		return click(button(loader.login, "Login"));
	}

	/**
	 * Login must open no MessageBox; the screen is the first AssignRemote found anywhere under the
	 * shell.
	 */
	AssignRemote logIn(String userName, String password) {
		assertEquals(0, pressLogin(userName, password));
		return widgets(loader.shell, AssignRemote.class).get(0);
	}

	/**
	 * Leaves only the tenant choice undone, which the Individual Tenant test makes after
	 * searching.
	 */
	AssignRemote fillAssignment(String method) throws Exception {
		AssignRemote screen = logIn("anna", "anna123");
		choose(field(screen, "cbOrg"), "Parkside Estate");
		choose(field(screen, "cbAssign"), method);
		this.<Text>field(screen, "edSerialNo").setText("118699094");
		this.<Text>field(screen, "edRemoteId").setText("R-1");
		return screen;
	}

	/**
	 * Arguments are the port path and, optionally, the serial the script should report. Waits up
	 * to 50 × 100 ms = 5 s for the port path to exist, and returns the process even if it never
	 * appears.
	 */
	static Process startLoader(String... portAndSerial) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/loader.py"));
		command.addAll(List.of(portAndSerial));
		Process device = new ProcessBuilder(command).inheritIO().start();
		for (int i = 0; i < 50 && !Files.exists(Path.of(portAndSerial[0])); i++) {
			Thread.sleep(100);
		}
		return device;
	}

	/**
	 * Selects the item as a user does, with the selection event.
	 */
	static void choose(Combo combo, String item) {
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		// Combo.select sends no Selection event, so the listeners are notified by hand.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Presses the button and closes each MessageBox that it opens with Enter; returns how many it opened.
	 */
	static int click(Button button) {
		Display display = button.getDisplay();
		// A one-element array lets the anonymous Runnable change the count.
		int[] opened = { 0 };
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				// timers run inside the handler only in a MessageBox's own event loop; a lost Enter is sent again
				opened[0]++;
				// Enter is posted as key down then key up, so the MessageBox's own event loop
				// receives it like real typing.
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event key = new Event();
					key.type = type;
					key.character = SWT.CR;
					key.keyCode = SWT.CR;
					display.post(key);
				}
				// The count is the number of times this timer fires. If the handler opens one box,
				// the timer fires once after 500 ms inside its loop, counts 1, sends Enter and
				// schedules itself again.
				display.timerExec(500, this);
			}
		};
		display.timerExec(500, closer);
		try {
			button.notifyListeners(SWT.Selection, new Event());
		} finally {
			// A time of -1 cancels the pending timer, so it cannot fire later in another press or
			// test.
			display.timerExec(-1, closer);
		}
		// Drains events still queued, such as leftover posted keys, before the count is returned.
		while (display.readAndDispatch()) {
		}
		return opened[0];
	}

	static Button button(Composite parent, String text) {
		// Takes the first button with exactly this text; get throws when none matches, which is
		// how startShowsLoginScreen checks that Login exists.
		return widgets(parent, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			// A matching control is not searched further, so widgets of the same type nested
			// inside it are not returned.
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	<T> T field(Object screen, String name) throws Exception {
		// getDeclaredField looks only in the screen's own class, not its superclasses; a wrong
		// type shows up as a ClassCastException where the result is used.
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(screen);
	}
}
