/*
 * An organisation's id, name and unit list, which starts empty; Lombok adds accessors.
 */
package comb.btloader.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BTLoaderOrganisation {
	private long orgId;
	private String orgName;
	private List<BTLoaderUnit> units = new ArrayList<>();
}
