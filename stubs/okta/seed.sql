-- Seed for trying the Okta stand-in: account 1 on domain localhost trusts its key (idp.p12), with
-- provisioning on, an everyone group, one user and one event sco. The README shows how to run it.
runscript from 'classpath:schema.sql';
insert into accounts (account_id, domain_name) values (1, 'localhost');
insert into saml_idps (account_id, entity_id, certificate, on_demand_user_provisioning) values (1, 'urn:stand-in:okta', '-----BEGIN CERTIFICATE-----
MIIBSTCB8KADAgECAgkAlJBpsUmc+HcwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAxMN
b2t0YS1zdGFuZC1pbjAgFw0yNjEyMTcxNDE2MjNaGA8yMTI2MTEyMzE0MTYyM1ow
GDEWMBQGA1UEAxMNb2t0YS1zdGFuZC1pbjBZMBMGByqGSM49AgEGCCqGSM49AwEH
A0IABMOYWEEJPq343ebaJpDSsHmHcN4Kha4GTTtV0mkBzWB00N6iFcLuG0Y48Eks
AYyHml8uz/7KOshQlf1FxwkZPBSjITAfMB0GA1UdDgQWBBQmutQnqf9JsKcD+PvI
vQsOrxbEkDAKBggqhkjOPQQDAgNIADBFAiBVoBzDjtDZMA+BvR+2vkfIcoEULQao
BRXnYGQb2VqVOQIhANzg6rJ3ZAksfhbmZv+z4/TTFRmKqxLMW5if2zatd+62
-----END CERTIFICATE-----
', true);
insert into principals (account_id, type, login, first_name, last_name) values
	(1, 'everyone', null, 'Everyone', null),
	(1, 'user', 'anna@example.com', 'Anna', 'Berg');
insert into group_members (group_id, principal_id)
	select g.principal_id, u.principal_id from principals g, principals u where g.type = 'everyone' and u.login = 'anna@example.com';
insert into scos (sco_id, url_path) values (20, '/launch/');
