/*
 * Keeps the organisations in a list that starts empty; Lombok generates accessors.
 */
package comb.btloader.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BTLoaderData {
	private List<BTLoaderOrganisation> orgs = new ArrayList<>();
}
