package com.mimevia.tools.ideagrowr.idea.events

//Event when finished with update core
class UpdateCoreNextEvent() {}
