package permissions

import repository.RequirementsRepository

/** Checks a screen's prerequisites (the requirements screen's RequirementsRepository). */
interface PermissionChecker : RequirementsRepository
