#!/usr/bin/env bash
# Builds the realm, installs it into GlassFish 6.2.5 under target/, starts the MongoDB stand-in with the
# example users and the domain, creates the auth realm mongoRealm and deploys the example application.
set -eu
cd "$(dirname "$0")"
GF=target/glassfish6/bin/asadmin
DOMAIN=target/glassfish6/glassfish/domains/domain1
# a second run first stops what the first one started
[ -x $GF ] && $GF stop-domain > /dev/null || true
if [ -f target/mongo.pid ]; then
    while kill $(cat target/mongo.pid) 2> /dev/null; do sleep 1; done
fi
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
[ -d target/glassfish6 ] || mvn -q -B dependency:unpack -DoutputDirectory=target \
    -Dartifact=org.glassfish.main.distributions:glassfish:6.2.5:zip
cp target/gfmongodb-1.0.jar $(tr : '\n' < target/classpath.txt | grep -E 'mongo-java-driver|commons-codec') $DOMAIN/lib/
grep -q mongoRealm $DOMAIN/config/login.conf ||
    printf 'mongoRealm {\n    com.bralelio.gfmongodb.MongoDbLoginModule required;\n};\n' >> $DOMAIN/config/login.conf
java -cp "$(cat target/classpath.txt)" stubs/MongoServerStub.java example/users.json > target/mongo.log 2>&1 &
echo $! > target/mongo.pid
$GF start-domain
$GF list-auth-realms | grep -q mongoRealm || $GF create-auth-realm \
    --classname com.bralelio.gfmongodb.MongoDbUserRealm --property jaas-context=mongoRealm mongoRealm
$GF set configs.config.server-config.security-service.activate-default-principal-to-role-mapping=true
$GF deploy --force=true --name example example
echo "Open http://localhost:8080/example/ (and /example/admin/) as admin@example.com/admin or user@example.com/user."
echo "Stop: kill \$(cat target/mongo.pid) \$(cat $DOMAIN/config/pid)"
