/*
 * Builds the screen that links a handheld remote either to an organisation's remote store or to
 * one tenant. The user picks an organisation from names filled in by initData, reads the remote's
 * serial over a chosen serial port, and types a remote id. For the tenant case, the user also
 * searches a unit code to load that unit's people. The Assign button checks these inputs in order
 * and sends one HTTP GET through HttpUtil, whose prefix and parameters depend on the allocation
 * method. The combos hold display names only, so each handler finds ids again by matching those
 * names against btLoader.btData.
 */
package comb.btloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import comb.btloader.data.BTLoaderOrganisation;
import comb.btloader.data.BTLoaderUnit;
import comb.btloader.data.BTLoaderUnitPerson;

import java.nio.ByteBuffer;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jboss.resteasy.util.Hex;

public class AssignRemote extends Composite {
	private Text edUnitCode;
	private Text edRemoteId;
	private Combo cbPorts;
	private Combo cbOrg;
	private Combo cbAssign;
	Combo cbLoaderType;
	/**
	 * Set by initData; every button handler reads btLoader.btData, so initData must run before any
	 * of them is used.
	 */
	public BTLoader btLoader = null;
	/**
	 * Created in a field initializer, which runs after the super constructor, so this composite is
	 * already a valid parent; initData hides it until Individual Tenant is chosen.
	 */
	Group grpTenentDetail = new Group(this, SWT.NONE);
	private Text edSerialNo;

	/**
	 * Create the composite.
	 */
	public AssignRemote(Composite parent, int style) {
		super(parent, style);
		// With a null layout, every child is placed by its absolute setBounds values.
		setLayout(null);

		grpTenentDetail.setBounds(10, 119, 529, 137);

		// Filled by the Search handler with "first last" names; the Assign handler maps the chosen
		// name back to a person id by rebuilding the same string.
		Combo cbPerson = new Combo(grpTenentDetail, SWT.NONE);
		cbPerson.setBounds(227, 100, 292, 23);

		CLabel lblNewLabel = new CLabel(grpTenentDetail, SWT.NONE);
		lblNewLabel.setBounds(10, 102, 211, 25);
		lblNewLabel.setText("Select Tenant");

		CLabel lblUnitDesc = new CLabel(grpTenentDetail, SWT.NONE);
		lblUnitDesc.setBounds(227, 61, 292, 25);
		lblUnitDesc.setText("_");

		CLabel lblUnitDescription = new CLabel(grpTenentDetail, SWT.NONE);
		lblUnitDescription.setBounds(10, 59, 211, 25);
		lblUnitDescription.setText("Unit Description");

		CLabel lblSelectUnit = new CLabel(grpTenentDetail, SWT.NONE);
		lblSelectUnit.setBounds(10, 17, 211, 25);
		lblSelectUnit.setText("Enter Unit Code");

		edUnitCode = new Text(grpTenentDetail, SWT.BORDER);
		edUnitCode.setBounds(227, 13, 214, 25);

		Button btnSearch = new Button(grpTenentDetail, SWT.NONE);
		btnSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (cbOrg.getSelectionIndex() == -1) {
					showError(parent.getShell(), "Organisation not selected");
					return;
				}
				// The org combo holds names only, so the selected org is found by exact name match
				// and its id goes into the request as "funit-<orgId>|<unitCode>".
				for (BTLoaderOrganisation btorg : btLoader.btData.getOrgs()) {
					if (btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex()))) {
						try {
							String response = HttpUtil.callHttpGet("funit-" + btorg.getOrgId() + "|"
									+ edUnitCode.getText());
							// A reply starting with "error" in any letter case is shown as is and
							// nothing else changes.
							if (response.toLowerCase().startsWith("error")) {
								showError(parent.getShell(), response);
								return;
							}
							ObjectMapper mapper = new ObjectMapper();
							// The org's cached units are cleared before parsing, so a reply that
							// fails to parse leaves the org with no units and the Assign handler
							// then finds no tenant.
							btorg.getUnits().clear();
							BTLoaderOrganisation btOrg = mapper.readValue(response,
									BTLoaderOrganisation.class);
							// Only the first returned unit is cached and shown; an empty unit list
							// clears the description and people and reports the code as not found.
							if (btOrg.getUnits().size() > 0) {
								btorg.getUnits().add(btOrg.getUnits().get(0));
								String[] persons = new String[btOrg.getUnits().get(0).getPersons().size()];
								int cnt = 0;
								for (BTLoaderUnitPerson person : btOrg.getUnits().get(0).getPersons()) {
									persons[cnt] = person.getFirstName() + " " + person.getLastName();
									cnt++;
								}
								cbPerson.setItems(persons);
								lblUnitDesc.setText(btOrg.getUnits().get(0).getUnitDesc());
							} else {
								lblUnitDesc.setText("_");
								cbPerson.setItems();
								showError(parent.getShell(), "Error : Unit " + edUnitCode.getText() + " not found");
								return;
							}
						} catch (Exception ex) {
							MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
							messageBox.setText("Error");
							messageBox.setMessage("An Error Occurred");
							messageBox.open();
						}
					}
				}

			}
		});
		btnSearch.setBounds(444, 13, 75, 25);
		btnSearch.setText("Search");

		Group group = new Group(this, SWT.NONE);
		group.setBounds(10, 262, 529, 178);

		Button btnNewButton = new Button(group, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks run in order and the first failure wins; for example, with an
				// organisation and method chosen but no serial read, the message is "No remote
				// data found" even if the remote id is also empty.
				try {
					String errorMsg = "";
					if (cbOrg.getSelectionIndex() == -1) {
						errorMsg = "Organisation not selected";
					} else if (cbAssign.getSelectionIndex() == -1) {
						errorMsg = "Allocation method not selected";
					} else if (edSerialNo.getText().equals("")) {
						errorMsg = "No remote data found";
					} else if (edRemoteId.getText().equals("")) {
						errorMsg = "Remote Id not set";
					} else if (cbAssign.getText().equals("Remote Store")) {
						// Remote Store sends "sremote-<orgId>|<serial>|<remoteId>", and the HTTP
						// reply itself becomes errorMsg and is judged below.
						String orgId = "0";
						for (BTLoaderOrganisation btorg : btLoader.btData.getOrgs()) {
							if (btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex()))) {
								orgId = String.valueOf(btorg.getOrgId());
								break;
							}
						}
						if (errorMsg=="") {
							errorMsg = HttpUtil.callHttpGet("sremote-" + orgId + "|" + edSerialNo.getText() + "|"
									+ edRemoteId.getText());}
					} else if (cbAssign.getText().equals("Individual Tenant")) {
						// Tenant mode needs a person in the org's cached unit whose resident code
						// equals the typed unit code and whose "first last" name equals the chosen
						// item; "0" means no match and blocks the request.
						String personId = "0";
						if (cbPerson.getSelectionIndex() != -1) {
							for (BTLoaderOrganisation btorg : btLoader.btData.getOrgs()) {
								if (btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex()))) {
									for (BTLoaderUnit unit : btorg.getUnits()) {
										if (unit.getResidentCode().equals(edUnitCode.getText())) {
											for (BTLoaderUnitPerson person : unit.getPersons()) {
												if ((person.getFirstName() + " " + person.getLastName())
														.equals(cbPerson.getItem(cbPerson.getSelectionIndex()))) {
													personId = String.valueOf(person.getPersonId());
													// This break only leaves the person loop; the unit
													// and org loops keep running, and a later match
													// would replace personId.
													break;
												}
											}
										}
									}
								}
							}
						}
						if (personId.equals("0")) {
							errorMsg = "Tenant not selected";
						}
						if (errorMsg=="") {
							errorMsg = HttpUtil.callHttpGet("premote-" + personId + "|"
									+ edSerialNo.getText() + "|" + edRemoteId.getText());
						}
					}

					// An empty errorMsg or a reply starting with "{" counts as success; any other
					// text, whether a validation message or a server reply, is shown as an error.
					MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
					if (errorMsg != "" && !errorMsg.startsWith("{")) {
						messageBox.setText("Error");
						messageBox.setMessage(errorMsg);
					}
					else
					{
						messageBox.setText("Info");
						messageBox.setMessage("Remote assigned successfully");
					}
					messageBox.open();

				} catch (Exception ex) {
					ex.printStackTrace();
					showError(parent.getShell(), "An Error Occurred");
				}
			}
		});
		btnNewButton.setBounds(133, 143, 246, 25);
		btnNewButton.setText("Assign Remote");

		edRemoteId = new Text(group, SWT.BORDER);
		edRemoteId.setBounds(381, 104, 138, 25);

		CLabel lblNewLabel_1 = new CLabel(group, SWT.NONE);
		lblNewLabel_1.setBounds(209, 60, 155, 25);
		lblNewLabel_1.setText("Remote Serial");

		CLabel lblNewLabel_3 = new CLabel(group, SWT.NONE);
		lblNewLabel_3.setBounds(209, 104, 155, 25);
		lblNewLabel_3.setText("Remote Id");

		Button btReadRemote = new Button(group, SWT.NONE);
		btReadRemote.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SerialPort serialPort = null;
				try {
					btReadRemote.setEnabled(false);
					// With no port selected the index is -1, which throws before the port object
					// exists, and the catch then shows the generic error.
					serialPort = new SerialPort(cbPorts.getItems()[cbPorts.getSelectionIndex()]);
					serialPort.openPort();
					// Index 0 of the loader type combo uses 57600 baud and any other choice uses
					// 9600, both with 8 data bits, 1 stop bit and no parity.
					if (cbLoaderType.getSelectionIndex() == 0)
						serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
					else
						serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);

					// Polls for up to 20 seconds; readBytes() with no arguments returns the bytes
					// waiting, or null when there are none, so empty reads simply loop again.
					long stime = System.currentTimeMillis();
					do {
						// Read incoming data.
						byte[] buffer = serialPort.readBytes();
						if (buffer != null) {
							// A frame starts with 0x5a; a chunk starting with 0 is ignored and
							// polling goes on, while any other first byte ends the loop and
							// reports "Remote not found".
							if (buffer[0] == 0x5a) {
								// the rest of the frame may come after the first bytes
								if (buffer.length < 5)
									buffer = ByteBuffer.allocate(5).put(buffer)
											.put(serialPort.readBytes(5 - buffer.length, 1000)).array();
								// The serial is the low four bits of byte 4 followed by bytes 1 to
								// 3, read big-endian; e.g. frame 5A 12 34 56 07 gives 07 12 34 56,
								// which is 0x07123456 = 118633558. The short-frame top-up waits at
								// most 1000 ms and throws on timeout into the catch.
								byte[] serial = new byte[] { (byte) (0xf & buffer[4]), buffer[1], buffer[2],
										buffer[3] };
								ByteBuffer buf = ByteBuffer.wrap(serial);
								String serialNumber = String.valueOf(buf.getInt());
								edSerialNo.setText(serialNumber);
								System.out.println(serialNumber);
								// The port is closed and the button re-enabled on each exit path:
								// here on success, after the loop when no frame came, and in the
								// catch.
								serialPort.closePort();
								btReadRemote.setEnabled(true);
								return;
							} else if (buffer[0] != 0) {
								String hexStr = "";
								for (byte b : buffer) {
									hexStr = hexStr + Hex.encodeHex(new byte[] { b }) + " ";
								}
								System.out.println(hexStr);
								System.out.println("Error incorrect byte 0");
								break;
							}
						}
					} while (System.currentTimeMillis() - stime <= 20000);

					serialPort.closePort();
					MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
					messageBox.setText("Error");
					messageBox.setMessage("Remote not found");
					messageBox.open();
					btReadRemote.setEnabled(true);

				} catch (Exception ex) {
					ex.printStackTrace();
					// serialPort is still null if the failure came before it was created, so
					// closing it throws; the inner catch stops that from skipping the error
					// message below.
					try {
						btReadRemote.setEnabled(true);
						serialPort.closePort();
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
					showError(parent.getShell(), "An Error Occurred");
				}
			}
		});
		btReadRemote.setBounds(10, 100, 193, 25);
		btReadRemote.setText("Read Remote Details");

		CLabel lblSerial = new CLabel(group, SWT.NONE);
		lblSerial.setBounds(10, 60, 40, 25);
		lblSerial.setText("Serial");

		cbPorts = new Combo(group, SWT.NONE);
		cbPorts.setBounds(57, 60, 118, 23);

		Button btRefreshPorts = new Button(group, SWT.NONE);
		btRefreshPorts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listPorts();
			}
		});
		btRefreshPorts.setBounds(181, 58, 25, 25);
		btRefreshPorts.setText("..");

		CLabel lblType = new CLabel(group, SWT.NONE);
		lblType.setBounds(10, 20, 40, 25);
		lblType.setText("Type");

		cbLoaderType = new Combo(group, SWT.NONE);
		// Order matters, because the read handler gives index 0 the 57600 baud rate.
		cbLoaderType.setItems("BT Loader", "Nova Loader");
		cbLoaderType.setBounds(57, 20, 333, 23);
		cbLoaderType.select(0);

		edSerialNo = new Text(group, SWT.BORDER);
		edSerialNo.setBounds(381, 60, 138, 25);

		Group group_1 = new Group(this, SWT.NONE);
		group_1.setBounds(10, 0, 529, 113);

		cbAssign = new Combo(group_1, SWT.NONE);
		cbAssign.setBounds(225, 57, 294, 23);
		// The tenant group is shown only for index 1, and the Assign handler compares the combo's
		// text with these exact strings.
		cbAssign.setItems("Remote Store", "Individual Tenant");
		cbAssign.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (cbAssign.getSelectionIndex() == 0) {
					grpTenentDetail.setVisible(false);
				} else if (cbAssign.getSelectionIndex() == 1) {
					grpTenentDetail.setVisible(true);
				}
			}

		});

		cbOrg = new Combo(group_1, SWT.NONE);
		cbOrg.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});
		cbOrg.setBounds(225, 20, 294, 23);

		CLabel lblSelectOrganization = new CLabel(group_1, SWT.NONE);
		lblSelectOrganization.setBounds(10, 20, 209, 25);
		lblSelectOrganization.setText("Select Organization");

		CLabel lblAllocateRemoteTo = new CLabel(group_1, SWT.NONE);
		lblAllocateRemoteTo.setBounds(10, 59, 209, 25);
		lblAllocateRemoteTo.setText("Allocate remote to");

		// Fills the port list once at start; the ".." button reruns it to pick up ports added
		// later.
		listPorts();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Replaces the combo's items with the port names jssc reports at this moment.
	 */
	private void listPorts() {
		String[] ports = SerialPortList.getPortNames();
		cbPorts.setItems(ports);
	}

	/**
	 * Must be called right after construction: it stores the loader, lists org names in the order
	 * of btData.getOrgs() (which Login sorts first), and hides the tenant group.
	 */
	public void initData(BTLoader btLoader) {
		this.btLoader = btLoader;
		String[] orgs = new String[btLoader.btData.getOrgs().size()];
		int cnt = 0;
		for (BTLoaderOrganisation btorg : btLoader.btData.getOrgs()) {
			orgs[cnt] = btorg.getOrgName();
			cnt++;
		}
		cbOrg.setItems(orgs);
		grpTenentDetail.setVisible(false);
	}

	/**
	 * Shows a modal OK box titled "Error"; open() returns only after the user closes it.
	 */
	private void showError(Shell shell, String message) {
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WORKING | SWT.OK);
		messageBox.setText("Error");
		messageBox.setMessage(message);
		messageBox.open();
	}
}
