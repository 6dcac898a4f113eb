#!/usr/bin/env bash
# Waits until the Kafka container answers a topic listing; gives up after a bounded number of tries.
container=${KAFKA_CONTAINER:-kafka}
tries=${KAFKA_WAIT_TRIES:-30}
for i in $(seq 1 "$tries"); do
  if docker exec "$container" kafka-topics --list --zookeeper localhost:2181 > /dev/null 2>&1; then
    echo "Kafka is up"
    exit 0
  fi
  echo "Waiting for Kafka ($i/$tries)"
  sleep 2
done
echo "Kafka did not come up" >&2
exit 1
