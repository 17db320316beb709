package io.garravex.api.model.projects;

/**
 * Only STARTED is checked by the CI client, right after a run is launched.
 */
public enum  ProjectStatus {
    STARTED,  //projects run started
    PENDING,  //some run already started
    FINISHED, //all runs finished
    SCRIPTS_NOT_FOUND
}
