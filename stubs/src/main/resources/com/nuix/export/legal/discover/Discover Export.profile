# Stand-in for the host's Discover export metadata profile (one field name per line, as the stand-in profile store reads them).
Custodian
Mime Type
MD5 Digest
