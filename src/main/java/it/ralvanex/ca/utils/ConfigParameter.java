package it.ralvanex.ca.utils;

/**
 * Configuration of a card; kept for the deprecated Card.getConf.
 */
@Deprecated
public class ConfigParameter {
}
