# Worker-side filter for evidence processing: items outside the date filter or excluded by the MIME
# type filter are not processed. The workflow replaces each __NAME__ token before handing the script
# to the processor, and fills mimeTypeFilters: MIME type -> item name patterns ("*" and "?" allowed).
import calendar
import fnmatch
import time

DATE_FILTER_TYPE = '__DATE_FILTER_TYPE__'
DATE_FILTER_SCOPE = '__DATE_FILTER_SCOPE__'
DATE_AFTER = '__DATE_AFTER__'
DATE_BEFORE = '__DATE_BEFORE__'
MIME_TYPE_FILTER_TYPE = '__MIME_TYPE_FILTER_TYPE__'

mimeTypeFilters = {}
__INIT_MIME_TYPE_FILTER__


def to_millis(gmt):
    if not gmt:
        return None
    return calendar.timegm(time.strptime(gmt, '%Y-%m-%dT%H:%M:%SZ')) * 1000


AFTER = to_millis(DATE_AFTER)
BEFORE = to_millis(DATE_BEFORE)


def in_date_scope(source_item):
    # Only top-level items are filtered by date; their descendants follow them.
    if not source_item.isTopLevel():
        return False
    communication = source_item.getKind().getName() == 'email'
    if DATE_FILTER_SCOPE == 'TOP_LEVEL_COMMUNICATION':
        return communication
    if DATE_FILTER_SCOPE == 'LOOSE_FILES':
        return not communication
    return True


def date_accepted(source_item):
    if DATE_FILTER_TYPE == 'NONE' or not in_date_scope(source_item):
        return True
    date = source_item.getDate()
    if date is None:
        return True
    millis = date.getMillis()
    after = AFTER is None or millis >= AFTER
    before = BEFORE is None or millis <= BEFORE
    if DATE_FILTER_TYPE == 'BETWEEN':
        return after and before
    if DATE_FILTER_TYPE == 'NOT_BETWEEN':
        return not (after and before)
    if DATE_FILTER_TYPE == 'AFTER':
        return after
    if DATE_FILTER_TYPE == 'BEFORE':
        return before
    return True


def mime_type_matches(source_item):
    names = mimeTypeFilters.get(source_item.getType().getName(), [])
    name = source_item.getName().lower()
    for pattern in names:
        if fnmatch.fnmatch(name, pattern.lower()):
            return True
    return False


def mime_type_accepted(source_item):
    # Containers are always opened, so the filter reaches the items inside them.
    if MIME_TYPE_FILTER_TYPE == 'NONE' or source_item.getKind().getName() == 'container':
        return True
    if MIME_TYPE_FILTER_TYPE == 'MATCH':
        return mime_type_matches(source_item)
    return not mime_type_matches(source_item)


def nuixWorkerItemCallback(worker_item):
    source_item = worker_item.getSourceItem()
    if not (date_accepted(source_item) and mime_type_accepted(source_item)):
        worker_item.setProcessItem(False)
