/*
 * Empty abstract base whose subclasses inherit Serializable support.
 */
package com.welvofen.privirel.ng.ui.model.model;

import java.io.Serializable;

public abstract class PurchaseDialogBackground implements Serializable {
}
