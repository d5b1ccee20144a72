#!/usr/bin/env bash
# Stand-in for the clinic's directory service (Active Directory): a local OpenLDAP server (Debian's slapd)
# for the domain clinic.test holding directory.ldif, on the loopback address.
# Usage: slapd.sh FOLDER PORT [LDAPS_PORT] ; it returns once slapd listens. Stop: kill $(cat FOLDER/slapd.pid)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$1/db"
dir="$(cd "$1" && pwd)"
urls="ldap://127.0.0.1:$2/"
tls=""
if [ -n "${3:-}" ]; then
	# a self-signed server certificate, which the client fetches and trusts on first use
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost,IP:127.0.0.1 \
		-keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
	tls="TLSCertificateFile $dir/cert.pem
TLSCertificateKeyFile $dir/key.pem"
	urls="$urls ldaps://127.0.0.1:$3/"
fi
cat > "$dir/slapd.conf" <<END
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include $here/directory.schema
pidfile $dir/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
$tls
database mdb
suffix "dc=clinic,dc=test"
directory $dir/db
access to attrs=userPassword by anonymous auth by * none
access to * by * read
END
[ -e "$dir/db/data.mdb" ] || slapadd -q -f "$dir/slapd.conf" -l "$here/directory.ldif"
slapd -f "$dir/slapd.conf" -h "$urls"
